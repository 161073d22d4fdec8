package com.lorneza.marionjola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists from files with (optional) options to use resources (arrays
 * of Strings) to expand playlists and to save playlists to files.
 */
public class Audio258281_PlaylistManager extends IntentService {

	/**
	 * Both are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Contiene la playlist actual.
	private static Playlist loadedPlaylist;

	// ------------------- VARIABLES DE INSTANCIA ----------------------------- //

	// Administrador de eventos ('Broadcast') que se utiliza para enviar
	// mensajes.
	private LocalBroadcastManager broadcastManager;

	// Estado actual del cargador de listas de reproduccion.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Una variable booleana que pondremos en 'verdadero' si la carga/expansion
	// es cancelada. Inicialmente es 'falso'. Es 'volatile' para que el cambio
	// hecho en onStartCommand sea visible en el hilo de trabajo.
	private volatile boolean cancelled;

	@NonNull
	public static String getActionPrefix() { return "com.lorneza.marionjola.Audio258281.PlaylistManager" + '.'; }

	/** Creacion de una nueva instancia {@link Audio258281_PlaylistManager}. */
	public Audio258281_PlaylistManager() { super("Audio258281_PlaylistManager"); }

	/**
	 *  Compone un {@link Intent} para cargar una lista de reproduccion desde un
	 *  archivo, sin limite de antigüedad del archivo (valor 0).
	 *
	 * @param context Contexto para el {@link Intent}.
	 * @param filename Filename con lista de reproduccion.
	 *
	 * @return Un nuevo {@link Intent} con la accion de carga y sus extras.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		// The action string must match the LOAD branch in onHandleIntent exactly, or the intent is
		// silently ignored.
		Intent loadIntent = new Intent( "com.lorneza.marionjola.Audio258281.PlaylistManager.action.LOAD", null, context,
				Audio258281_PlaylistManager.class);

		loadIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename );

		// A max age of 0 disables the age check in loadPlaylist; an intent without this extra
		// falls back to one day (86400000 ms) instead.
		loadIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0 );

		return loadIntent;
	}

	/**
	 * Carga y devuelve el playlist del archivo especificado. Establece el estado
	 * correspondiente cuando la carga falla o el archivo es muy antiguo. Tambien establece
	 * el valor del {@link #loader}.
	 *
	 * @param filename Filename con la lista de reproduccion.
	 * @param maxAgeMS El maximo tiempo de inactividad en milisegundos que se
	 *                 aceptara si cargar el archivo listo para reproducir o no.
	 *                 Valor 0 para ignorar.
	 *
	 * @return Devuelve la lista de reproduccion cargada o nada.
	 */
	@Nullable
	private Playlist loadPlaylist( @NonNull String filename,
	                               long maxAgeMS )
	{
		// Stays null on every failure, cancellation or stale file, and callers treat null as "not
		// loaded".
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		// The constructor never returns null, so this guard always passes.
		if( loader != null )
		{
			try
			{
				// The time is taken before reading, so a slow read does not make the file look
				// older than it was when the load started.
				long currentMS = System.currentTimeMillis();

				loader.load( this, filename );

				// A cancelled read leaves the status at LOADING and a failed one sets
				// ERROR_LOADING; onHandleIntent then reports the cancellation or sends
				// PLAYLIST_NOT_LOADED.
				if( !loader.isCancelled() && !loader.isFailed() )
				{
					// A timestamp later than the current time gives a negative age, which is
					// rejected as stale unless maxAgeMS is 0 or less.
					long mSAgo = currentMS - loader.timestamp;

					// For example, with maxAgeMS 86400000, a file saved 90000000 ms ago is STALE
					// and one saved 3600000 ms ago is FRESH.
					if( maxAgeMS <= 0 || (mSAgo >= 0 && mSAgo <= maxAgeMS ) )
					{
						playlist = loader.getPlaylist( this );

						setStatus( PlaylistStatus.FRESH );

						// If a successful load occurs, then send the loaded Playlist instance to the
						// AudioService.
						AudioService.onPlaylistLoaded( playlist );
					}
					else
					{ setStatus( PlaylistStatus.STALE ); }
				}
				else if( loader.isFailed() )
				{ setStatus( PlaylistStatus.ERROR_LOADING ); }

				// else instance is being cancelled while loading.
			}
			catch( FileNotFoundException fnfe )
			{ setStatus( PlaylistStatus.NOT_FOUND ); }
			catch( IOException ioe )
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				ioe.printStackTrace();

				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Lee el {@link SharedPreferences} para el estado actual del {@link PlaylistStatus}.
	 *
	 * @param ctx {@link ContextWrapper} que puede ser usado para tener las preferencias
	 *            compartidas.
	 *
	 * @return Devuelve el estado actual del administrador de listas de reproducion.
	 */
	@NonNull
	static PlaylistStatus readStatus( @NonNull ContextWrapper ctx )
	{
		// UNKNOWN is also returned on the first run, before setStatus has ever stored a value.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sPrefs = ctx.getSharedPreferences( "com.lorneza.marionjola.Audio258281.PlaylistManager",
										Context.MODE_PRIVATE );

		if( sPrefs != null && sPrefs.contains( "STATUS" ) )
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches an enum
			// constant, for example after one is renamed.
			playlistStatus =
					PlaylistStatus.valueOf(
							sPrefs.getString( "STATUS",
									PlaylistStatus.UNKNOWN.name() ) );
		}

		return playlistStatus;
	}

	/**
	 * Establece el {@link #loadedPlaylist} variable.
	 *
	 * @param playlist Instancia de {@link Playlist} en curso cargado (debe ser).
	 */
	static void setLoadedPlaylist( @NonNull Playlist playlist )
	{ loadedPlaylist = playlist; }

	/**
	 * Salvar el {@link Playlist} proporcionado por el nombre de archivo
	 * dado. Establece el estado hacia {@link PlaylistStatus#SAVING} y
	 * luego {@link PlaylistStatus#SAVED}.
	 *
	 * @param playlist Instancia de {@link Playlist} para salvar.
	 * @param filename Filename de lista de reproduccion.
	 */
	private void savePlaylist( @Nullable Playlist playlist,
	                           @Nullable String filename )
	{
		// A null or empty filename, or no playlist, goes straight to ERROR_SAVING below.
		if( playlist != null &&
				filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Hacer instancia {@link PlaylistLoader} y guarda el tipo 'playlist'
			loader = new Playlist.PlaylistLoader( playlist );

			if( loader == null )
			{ return; }

			try
			{
				// SAVED is set and the broadcast sent only if write returns without throwing.
				loader.save( this, filename );

				setStatus( PlaylistStatus.SAVED );

				// Transmite el nombre del archivo guardado.
				Intent savedIntent = new Intent();
				savedIntent.setAction( "com.lorneza.marionjola.Audio258281.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				savedIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename );

				broadcastManager.sendBroadcast( savedIntent );

				return;
			}
			catch( IOException ioe )
			{ ioe.printStackTrace(); }
		}

		// Reached both for invalid arguments and after a failed write, so both cases produce the
		// same error broadcast.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Establece el valor de {@link #status} y lo guarda en las
	 * SharedPreferences.
	 *
	 * @param status Valor de {@link #status}.
	 */
	private void setStatus( @NonNull PlaylistStatus status )
	{
		// The status is kept in memory for broadcasts and persisted so the static is* queries can
		// read it from other components.
		this.status = status;

		SharedPreferences sPrefs = getSharedPreferences( "com.lorneza.marionjola.Audio258281.PlaylistManager",
										Context.MODE_PRIVATE );

		if( sPrefs != null )
		{
			SharedPreferences.Editor editor = sPrefs.edit();

			if( editor != null )
			{
				editor.putString(
						"STATUS", status.name() );

				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Envia emisiones de error para cualquier causa que afecte al administrador
	 * de listas de reproduccion, como una carga u operacion de guardado
	 * que falla o es cancelada.
	 *
	 * @param filename Nombre del archivo para poner de valor en el extra FILENAME.
	 * @param playlistId Id de la playlist para poner de valor en el extra PLAYLIST_ID.
	 */
	private void broadcastError( @Nullable String filename, @Nullable String playlistId )
	{
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction( "com.lorneza.marionjola.Audio258281.PlaylistManager.broadcast.ERROR" );
		broadcastErrorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Uses the status already set, so callers must call setStatus before broadcastError.
		broadcastErrorIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.STATUS", status.name() );

		if( filename != null )
		{ broadcastErrorIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename ); }
		if( playlistId != null )
		{ broadcastErrorIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", playlistId ); }

		broadcastManager.sendBroadcast( broadcastErrorIntent );
	}

	@Nullable
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	/**
	 * Devuelve un valor booleano indicando si o si no la expansion de lista de reproduccion
	 * es activa ('en la playlistStatus de {@link PlaylistStatus#EXPANDING}').
	 *
	 * @param ctx {@link ContextWrapper} que puede ser usado para cargar {@link SharedPreferences}
	 *            para determinar la clasificacion de estado actual.
	 *
	 * @return Devuelve true si la lista de reproduccion esta siendo actualmente expandida
	 * o no.
	 */
	static boolean isExpanding( @NonNull ContextWrapper ctx )
	{
		return Audio258281_PlaylistManager.readStatus( ctx ) ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * Devuelve un valor booleano indicando si el cargado de lista de playlist con o sin expansion
	 * esta activo o no {@link PlaylistStatus#LOADING} o {@link PlaylistStatus#EXPANDING}.
	 *
	 * @param ctx {@link ContextWrapper} que puede ser usado para cargar {@link SharedPreferences}
	 *            para determinar la clasificacion del estado actual.
	 *
	 * @return Devuelve true si carga o expande con carga de lista de reproduccion actualmente
	 * (o no).
	 */
	static boolean isLoading( @NonNull ContextWrapper ctx )
	{
		PlaylistStatus playlistStatus = Audio258281_PlaylistManager.readStatus( ctx );

		return ( playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * Devuelve un valor booleano indicando si el guardado de la lista de reproduccion con ó sin
	 * operacion de expansion esta activa o no.
	 *
	 * @param ctx {@link ContextWrapper} que puede ser usado para cargar {@link SharedPreferences}.
	 *
	 * @return Devuelve true si actualmente se guarda o expande (por otra parte
	 * false).
	 */
	static boolean isSaving( @NonNull ContextWrapper ctx )
	{
		PlaylistStatus playlistStatus = Audio258281_PlaylistManager.readStatus( ctx );

		return ( playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * The broadcast manager must exist before onHandleIntent runs, because every branch can send a
	 * broadcast.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtener el 'broadcastManager' para enviar 'broadcast' desde este
		// {@link IntentService}.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, so the file is not left half written.
		if(status != PlaylistStatus.SAVING &&
				loader != null && ( loader.isRunning() ||
				loader.isPending() ) )
		{
			// Evita cargas adicionales y marca el cargador como cancelado.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( expander != null )
		{
			if( expander.isRunning() ||
					expander.isPending() )
			// Cancela la expansion en curso.
			{ expander.cancel(); }
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( @Nullable Intent workIntent )
	{
		// Regresa si no hay intento esperado.
		if( workIntent == null ) return;

		String action = workIntent.getAction();

		if( "com.lorneza.marionjola.Audio258281.PlaylistManager.action.LOAD".equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );

			Playlist playlist = null;

			// Obtiene al intento de informacion guardada
			String filename = workIntent.getStringExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME" );
			// The default of one day applies only when the extra is missing; createLoadIntent
			// always sets 0.
			long maxAgeMS = workIntent.getLongExtra( "com.lorneza.marionjola.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L );

			if( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );

				return;
			}

			// Carga la lista de reproduccion desde el archivo.
			playlist = loadPlaylist( filename, maxAgeMS );

			// The load counts as cancelled if the CANCEL flag, the loader or the expander says so,
			// and the result is then discarded.
			if( !cancelled && ( loader == null || !loader.isCancelled() ) &&
					( expander == null || !expander.isCancelled() ) )
			{
				// Si el archivo de lista de reproduccion
				// es cargado (no muy antiguo).
				if( playlist != null )
				{
					if( playlist != null )
					{
						// Avisarle a la activida de interfaz de usuario de que la lista
						// de reproduccion ha sido cargada exitosamente.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction( "com.lorneza.marionjola.Audio258281.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The loaded playlist is stored before the broadcast, so receivers that
						// call getLoadedPlaylist see it.
						loadedPlaylist = playlist;
						loadedIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename );
						loadedIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

						broadcastManager.sendBroadcast( loadedIntent );
					}
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction( "com.lorneza.marionjola.Audio258281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The extra carries the failure reason set by loadPlaylist: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					notLoadedIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.STATUS", status.name() );
					notLoadedIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME", filename );

					broadcastManager.sendBroadcast( notLoadedIntent );
				}
			}
			else
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}
		}
		else if( "com.lorneza.marionjola.Audio258281.PlaylistManager.action.EXPAND".equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );

			Playlist playlist = null;

			Playlist loadedList = getLoadedPlaylist();

			if( loadedList == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );

				return;
			}

			String currentListId = loadedList.id;

			// 0 is not a valid resource id, so getStringArray throws Resources.NotFoundException
			// if an extra is missing.
			int currentListFilesResourceId = workIntent.getIntExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILES_RES_ID", 0 );
			int currentListTitlesResourceId = workIntent.getIntExtra( "com.lorneza.marionjola.PlaylistManager.extra.TITLES_RES_ID", 0 );
			int currentListDescriptionsResourceId = workIntent.getIntExtra( "com.lorneza.marionjola.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
			int currentListTrackTypesResourceId = workIntent.getIntExtra( "com.lorneza.marionjola.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

			// Obtiene nombre de archivo y decide si salva automáticamente
			// la expansion completada.
			String filename = workIntent.getStringExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME" );
			// A null filename passes this check, but savePlaylist still rejects it.
			boolean saveAfterExpanding = ( !"".equals( filename ) &&
												workIntent.getBooleanExtra( "com.lorneza.marionjola.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );

			// A CANCEL received before this point stops the expansion and reports it.
			if( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, loadedList.id );

				return;
			}
			else if( loadedList != null )
			{
				Resources resources = getResources();

				if( resources != null )
				{
					expander = new Playlist.PlaylistExpander( loadedList.id, loadedList.title );

					if( expander != null )
					{
						String[] files = resources.getStringArray( currentListFilesResourceId);
						String[] titles = resources.getStringArray( currentListTitlesResourceId);
						String[] descriptions = resources.getStringArray( currentListDescriptionsResourceId );
						String[] trackTypes =
								resources.getStringArray( currentListTrackTypesResourceId );

						expander.creator = loadedList.creator;
						expander.annotation = loadedList.annotation;
						expander.info = loadedList.info;
						expander.image = loadedList.image;

						playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
					}
				}
			}

			// If expander is null, this is also true when the expansion never ran.
			if( expander == null ||
					!expander.isCancelled() )
			{
				if( playlist != null )
				{
					// Establece a "Expandido exitosamente" y envia un aviso de ello.
					setStatus( PlaylistStatus.EXPANDED );

					// Despues de exito de una expansion de lista de reproduccion,
					// enviar la lista de reproduccion a {@link AudioService}.
					AudioService.onPlaylistExpanded( playlist );

					// Avisa mediante un broadcast que la lista fue expandida.
					if( playlist != null )
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction( "com.lorneza.marionjola.Audio258281.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The expanded playlist replaces the loaded one before the broadcast, so a
						// later SAVE action writes the expanded version.
						loadedPlaylist = playlist;
						expandedIntent.putExtra( "com.lorneza.marionjola.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

						broadcastManager.sendBroadcast( expandedIntent );
					}

					// The auto-save changes the status from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING.
					if( saveAfterExpanding ) { savePlaylist( playlist, filename ); }
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					// Go ahead and notify what playlistError was.
					broadcastError( null, currentListId );
				}
			}
			else
			{
				// Establecer 'cancelado expandido' y avisar acerca de ello.
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, currentListId );
			}
		}
		else if( "com.lorneza.marionjola.Audio258281.PlaylistManager.action.SAVE".equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Recupera el Playlist y su filename para guardarlo.
			Playlist playlist = loadedPlaylist;
			String filename = workIntent.getStringExtra( "com.lorneza.marionjola.PlaylistManager.extra.FILENAME" );
			savePlaylist( playlist, filename );
		}
		else if( "com.lorneza.marionjola.Audio258281.PlaylistManager.action.CANCEL".equals( action ) )
		{
			// La cancelacion se procesa en onStartCommand.
		}
	}

	@Override
	public int onStartCommand( @Nullable Intent workIntent, int flags, int startId )
	{
		if( workIntent != null )
		{
			final String action = workIntent.getAction();

			// Pone la variable booleana 'cancelled' en 'true' para que el
			// hilo de trabajo deje de procesar la operacion en curso.
			if( "com.lorneza.marionjola.Audio258281.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// The flag is set here because onHandleIntent runs on one worker thread, and a
				// queued CANCEL would otherwise wait until the current work ends.
				cancelled = true;

				// Cambia el estado del cargador a cancelado en caso de haber
				// <em>alguna</em> carga de lista de reproduccion en curso.
				if( loader != null )
				{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

				// Cualquier accion en curso para expandir debe ser cancelada.
				if( expander != null ) { expander.cancel(); }

				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand( workIntent, flags, startId );
	}
}
