#!/bin/sh
# Unpacks the support library's aars, puts their classes on the class path (target/classes,
# test-only ones in target/test-classes), and compiles the app's and the libraries' resources
# with aapt into R.java and target/resources.ap_.
set -e
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
pkgs=
for a in $(tr ':' ' ' < $t/test-aars.txt); do
  d=$t/aar/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  if tr ':' '\n' < $t/aars.txt | grep -qx "$a"; then
    out=$t/classes; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  else
    out=$t/test-classes; rm -rf "$d/res"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
done
res=; for d in $t/aar/*/res; do [ -d "$d" ] && res="$res -S $d"; done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
