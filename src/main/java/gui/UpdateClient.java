/*
 * Downloads and installs software updates on a background thread. startUpdate records whether the
 * run is interactive, starts the thread and returns. The thread reads a server list URL from the
 * Updater settings, collects UpdateInfo entries from every listed server, drops those that don't
 * fit this product and version, lets the user pick one, downloads it with optional credentials set
 * on the default Authenticator, and unpacks it into the run path's parent folder; a completed
 * install ends the JVM. All run state sits in static fields reached through the package-private
 * accessors, so every run shares and overwrites one set.
 */
package gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import util.BetterProgressMonitor;
import util.ImageTransparency;
import util.LogPrintStream;
import util.ProgressDownloader;
import util.Utils;

 public final class UpdateClient {

	private static final String logTag = "UpdateClient";

	/**
	 * Set only by chooseUpdate, and null when the user cancels the choice dialog.
	 */
	private static UpdateInfo selectedUpdate;
	/**
	 * failed and completed pick the closing message after the thread's work; only completed is
	 * cleared when a run starts.
	 */
	private static boolean failed = false;
	private static boolean completed = false;
	private static BetterProgressMonitor progressMonitor;
	private static Thread updateThread;
	private static Vector serverList;
	private static Vector updateList;
	private static int pendingCount = 0;
	private static JFrame frame;
	private static boolean interactive;

	// one update entry as read from a server's update list
	static class UpdateInfo {
		public String productId = "";
		public String description = "";
		public String version = "999.0.0.0";
		public String minVersion = "0.0.0.0";
		public String maxVersion = "999.0.0.0";
		/**
		 * Set true only by the exact value YES.
		 */
		public boolean useAuthentication = false;
		public String password;
		public String user;
		public String fileUrl;
	}

	/**
	 * Starts the background thread and returns true at once, so the result says nothing about the
	 * update. interactive only decides whether a progress monitor shows while checking; the choice
	 * and error dialogs appear either way.
	 */
	public static boolean startUpdate( boolean interactive ) {
		UpdateClient.interactive = interactive;

		updateThread = new Thread() {
			
			ProgressDownloader downloader;
			boolean busy = false;
			
			@Override
			public final void run() {
				UpdateClient.setCompleted( false );
				UpdateClient.setProgressMonitor( null );

				if ( UpdateClient.isInteractive() ) {
					UpdateClient.setProgressMonitor( new BetterProgressMonitor(
						null,
						"Checking for updates",
						"Connecting to server...",
						0,
						100,
						ImageTransparency.removeBackground( Utils.loadImage( "ico_update.png" ) ) ) );
					UpdateClient.getProgressMonitor().setIndeterminate(true);
				}

				// An unreadable server list marks the run failed; a single server that cannot be
				// read only contributes no entries.
				if ( loadServerList() ) {
					for ( int i = 0; i < UpdateClient.getServerList().size(); i++ )
						loadUpdatesFromServer( (String) UpdateClient.getServerList().get( i ) );
					LogPrintStream.logTagged( logTag, "overall product updates available: " + UpdateClient.getUpdateList().size() );

					filterUpdates();

					LogPrintStream.logTagged( logTag, "updates available for this product: " + UpdateClient.getUpdateList().size() );

					if ( UpdateClient.getUpdateList().size() > 0 ) {
						// The checking monitor is closed before the choice dialog opens.
						if ( UpdateClient.getProgressMonitor() != null )
							UpdateClient.getProgressMonitor().close();
						chooseUpdate();

						// Null when the user cancels the choice; the run then ends without setting
						// either flag.
						if ( UpdateClient.getSelectedUpdate() != null ) {
							LogPrintStream.logTagged( logTag, "applying update: " + UpdateClient.getSelectedUpdate() );

							if ( hasWritePermission() ) {
								UpdateClient.setProgressMonitor( new BetterProgressMonitor(
									null,
									"Downloading update",
									"Please wait...",
									0,
									100,
									ImageTransparency.removeBackground( Utils.loadImage( "ico_update.png" ) ) ) );
								UpdateClient.getProgressMonitor().setShowProgressText( true );

								
								byte[] bytes = null;
								downloader = new ProgressDownloader(); 

								try {
									// Credentials become the JVM-wide default only for this
									// download; the finally clears them even when the URL is
									// malformed.
									if ( UpdateClient.getSelectedUpdate().useAuthentication ) {
										Authenticator.setDefault( new CredentialAuthenticator( UpdateClient.getSelectedUpdate().user, UpdateClient.getSelectedUpdate().password ) );
									}

									bytes = downloader.download( new URL( UpdateClient.getSelectedUpdate().fileUrl ),
										UpdateClient.getProgressMonitor().getProgressBar() );

								} catch ( MalformedURLException error ) {
									error.printStackTrace();
								} finally {
									Authenticator.setDefault( null ); //revoke authenticator
								}

								// A null result, as after a malformed URL, counts as failure.
								if ( bytes != null ) {
									UpdateClient.getProgressMonitor().setObjectText( "Installing update" );
									UpdateClient.getProgressMonitor().setStatus( "Please wait..." );									
									UpdateClient.getProgressMonitor().setIndeterminate(true);									
									if ( installUpdate( bytes ) )
										UpdateClient.setCompleted( true );
									else
										UpdateClient.setFailed( true );
								} else
									UpdateClient.setFailed( true );

							} else {
								// No flag is set here, so this message is the only one shown.
								JOptionPane.showMessageDialog(
									null,
									"No write permissons on drive!",
									"Error updating",
									JOptionPane.ERROR_MESSAGE );
							}
						}
					}
				} else {
					UpdateClient.setFailed( true );
				}

				if ( UpdateClient.getProgressMonitor() != null )
					UpdateClient.getProgressMonitor().close();

				// Success exits the JVM; when started by RPGUI that also runs its shutdown hook,
				// which closes the engine session.
				if ( UpdateClient.isCompleted() ) {
					JOptionPane.showMessageDialog( null, "Update successfully completed!" );
					System.exit( 0 );
				} else if ( UpdateClient.isFailed() ) {
					JOptionPane.showMessageDialog( null, "Update failed!", "Error updating", JOptionPane.ERROR_MESSAGE );
				}
			}

			private void cancelDownload() {
				downloader.cancel();
			}

			// Clears both lists, dropping earlier results, then reads the list URL from the
			// Updater section, optionally with the configured credentials, which the finally
			// removes again. Trimmed lines that start with ';' or are three characters or shorter
			// are skipped and every other line is taken as a server URL. Returns true only when
			// the whole list was read.
			private static boolean loadServerList() {

				try {
					UpdateClient.setServerList( new Vector() );
					UpdateClient.setUpdateList( new Vector() );

					if ( AppSettings.settings.getBoolean( "Updater", "Authenticate" ) == true ) {
						final String password = AppSettings.settings.getString( "Updater", "Password" );
						final String user = AppSettings.settings.getString( "Updater", "User" );
						Authenticator.setDefault( new CredentialAuthenticator( user, password ) );
					}

					final URL url = new URL( AppSettings.settings.getString( "Updater", "ServerListURL" ) );

					LogPrintStream.logTagged( logTag, "reading server list: " + url );

					final BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream() ) );

					// read to the end: ready() is false while the server's answer is still on its way
					String text;
					while ( ( text = reader.readLine() ) != null ) {
						final String line = text.trim();

						if ( line.startsWith( ";" ) == false && line.length() > 3 ) {
							LogPrintStream.logTagged( logTag, "next server: " + line );
							UpdateClient.getServerList().add( line );
						}
					}
					reader.close();

					return true;
				} catch ( MalformedURLException ex ) {
					ex.printStackTrace();
				} catch ( IOException ex ) {
					ex.printStackTrace();
				} finally {
					Authenticator.setDefault( null );
				}

				return false;
			}

			private static boolean loadUpdatesFromServer( String server ) {
				UpdateInfo update = new UpdateInfo() {
					@Override
					public final String toString() {
						return "[" + version + "]  " + description;
					}
				};

				try {
					LogPrintStream.logTagged( logTag, "reading available updates for server: " + server );

					final BufferedReader reader = new BufferedReader( new InputStreamReader(
						new URL( server ).openStream() ) );

					// read to the end: ready() is false while the server's answer is still on its way
					String text;
					while ( ( text = reader.readLine() ) != null ) {
						final String line = text.trim();

						if ( line.startsWith( ";" ) == false && line.length() > 3 ) {
							final int sep = line.indexOf( "=" );
							if ( sep != -1 ) {
								final String key = line.substring( 0, sep );
								final String value = line.substring( sep + 1 );

								if ( key.equals( "RequiredProductID" ) ) {

									update = new UpdateInfo() {
										{
											productId = value;
										}

										@Override
										public final String toString() {
											return "[" + version + "]  " + description;
										}
									};

									UpdateClient.getUpdateList().add( update );
								} else if ( key.equals( "UpdateInfo" ) ) {
									update.description = value;
								} else if ( key.equals( "FileURL" ) ) {
									update.fileUrl = value;
								} else if ( key.equals( "Version" ) ) {
									update.version = value;
								} else if ( key.equals( "MinRequiredVersion" ) ) {
									update.minVersion = value;
								} else if ( key.equals( "MaxVersionSupported" ) ) {
									update.maxVersion = value;
								} else if ( key.equals( "UseAuthentification" ) ) {
									update.useAuthentication = value.equals( "YES" );
								} else if ( key.equals( "AuthentificationType" ) ) {
									// not evaluated
								} else if ( key.equals( "User" ) ) {
									update.user = value;
								} else if ( key.equals( "Password" ) ) {
									update.password = value;
								}
							}
						}
					}
					// A read error is printed and keeps the entries added before it; the method
					// returns true either way.
					reader.close();

					return true;
				} catch ( MalformedURLException ex ) {
					ex.printStackTrace();
				} catch ( IOException ex ) {
					ex.printStackTrace();
				}

				return true;
			}

			// Shows every remaining entry in a selection dialog with no preselection; cancelling
			// stores null as the selected update.
			private static void chooseUpdate() {
				UpdateInfo[] updates = (UpdateInfo[]) UpdateClient.getUpdateList().toArray(
					new UpdateInfo[UpdateClient.getUpdateList().size()] );

				UpdateClient.setSelectedUpdate(
					(UpdateInfo) JOptionPane.showInputDialog(
						null,
						"Following updates are available. Please choose an update to apply\n (typically you should choose the highest version number):\n\n",
						"Software Update available",
						JOptionPane.PLAIN_MESSAGE,
						new ImageIcon( ImageTransparency.removeBackground( Utils.loadImage( "ico_update.png" ) ) ),
						updates,
						null ) );
			}

			private static boolean hasWritePermission() {
				final File file = new File( AppSettings.runPath.toString() );

				if ( file.canWrite() )
					return true;

				return false;
			}

			private static void filterUpdates() {

				final String currentProductId = AppSettings.settings.getString( "Updater", "ProductID" );
				final String currentVersion = AppSettings.settings.getString( "Updater", "Version" );
				UpdateInfo update;
				boolean drop;

				final long v = versionNumber( currentVersion );

				for ( final Iterator iterator = UpdateClient.getUpdateList().iterator(); iterator.hasNext(); ) {
					update = (UpdateInfo) iterator.next();
					drop = false;
					//drop products with wrong id

					if ( ! update.productId.equals( currentProductId ) )
						drop = true;

					final long minVer = versionNumber( update.minVersion );

					final long maxVer = versionNumber( update.maxVersion );

					final long updVer = versionNumber( update.version );

					//drop products with wrong version support
					if ( v < minVer || v > maxVer )
						drop = true;

					//drop update versions, lower than the current version
					if ( ( v >= updVer ) )
						drop = true;

					if ( drop == true )
						iterator.remove();
				}
			}

			// each dotted part counts on its own, so 1.0.10.0 is above 1.0.9.0
			private static long versionNumber( String version ) {
				// Packs up to four parts as base-10000 digits: 1.2 gives 1, 10002, 100020000 and
				// finally 1000200000000. Parts beyond four are ignored, a part of 10000 or more
				// spills into the one before it, and a non-numeric part throws
				// NumberFormatException.
				final String[] parts = version.split( "\\." );
				long number = 0;
				for ( int i = 0; i < 4; i++ )
					number = number * 10000 + ( i < parts.length ? Integer.parseInt( parts[i].trim() ) : 0 );
				return number;
			}

			// Writes the download to update.tmp in the working directory, opens it as a zip and
			// extracts every entry below the run path's parent folder, replacing existing files.
			// Returns false at once if the temp file cannot be written or opened; a failing entry
			// is printed, marks the result incomplete, and extraction goes on with the next.
			private static boolean installUpdate( byte[] file ) {

				byte[] data = new byte[4096];
				InputStream in = null;
				FileOutputStream out = null;
				ZipFile zipFile = null;
				ZipEntry zipEntry;
				Enumeration e;
				int len;
				boolean complete = true;

				try {
					final File tempFile = new File( "update.tmp" );
					LogPrintStream.logTagged( logTag, "writing file: " + tempFile );
					final FileOutputStream fos = new FileOutputStream( tempFile );
					fos.write( file );
					fos.close();

				} catch ( Exception ex ) {
					return false;
				}

				LogPrintStream.logTagged( logTag, "extracting file" );

				try {
					zipFile = new ZipFile( "update.tmp" );
				} catch ( IOException ex ) {
					ex.printStackTrace();
					return false;
				}

				File targ;
				File parentDir = null;

				e = zipFile.entries();

				try {
					// Canonical base with a trailing separator, so a sibling folder such as app2
					// does not pass the prefix test for app.
					String basePath = new File( AppSettings.runPath.getParent() + AppSettings.fileSeparator ).getCanonicalPath();
					if ( ! basePath.endsWith( File.separator ) )
						basePath += File.separator;

					while ( e.hasMoreElements() ) {
						zipEntry = (ZipEntry) e.nextElement();

						targ = new File( AppSettings.runPath.getParent() + AppSettings.fileSeparator + zipEntry.getName() );

						LogPrintStream.logTagged( logTag, "extractUpdate: " + targ );

						try {
							// Entries such as ../x whose canonical path leaves the base folder are
							// skipped.
							if ( ! targ.getCanonicalPath().startsWith( basePath ) ) {
								LogPrintStream.logTagged( logTag, "skipping entry outside of target folder: " + zipEntry.getName() );
								continue;
							}

							if ( zipEntry.isDirectory() ) {
								if ( targ.isDirectory() == false )
									targ.mkdirs();
							} else {
								parentDir = targ.getParentFile();

								if ( parentDir.isDirectory() == false )
									parentDir.mkdirs();

								if ( targ.exists() )
									targ.delete();

								out = new FileOutputStream( targ );
								in = zipFile.getInputStream( zipEntry );

								len = 0;
								// Copies in 4096-byte chunks through the shared buffer.
								while ( ( len = in.read( data ) ) != -1 )
									out.write( data, 0, len );
								out.close();
								in.close();
							}
						} catch ( Exception ex ) {
							ex.printStackTrace();
							complete = false;
						}
					}
					zipFile.close();

					// Deleted only when the loop and closing finish without an IOException.
					final File tempFile = new File( "update.tmp" );
					tempFile.delete();
				} catch ( IOException ex ) {
					ex.printStackTrace();
					complete = false;
				}
				return complete;
			}
		};


		updateThread.start();

		return true;
	}

	static void setCompleted( boolean completed ) {
		UpdateClient.completed = completed;
	}

	static void setProgressMonitor( BetterProgressMonitor progressMonitor ) {
		UpdateClient.progressMonitor = progressMonitor;
	}

	static boolean isInteractive() {
		return interactive;
	}

	static BetterProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	static Vector getServerList() {
		return serverList;
	}

	static Vector getUpdateList() {
		return updateList;
	}

	static UpdateInfo getSelectedUpdate() {
		return selectedUpdate;
	}

	static void setFailed( boolean failed ) {
		UpdateClient.failed = failed;
	}

	static boolean isCompleted() {
		return completed;
	}

	static boolean isFailed() {
		return failed;
	}

	static void setServerList( Vector serverList ) {
		UpdateClient.serverList = serverList;
	}

	static void setUpdateList( Vector updateList ) {
		UpdateClient.updateList = updateList;
	}

	static void setSelectedUpdate( UpdateInfo selectedUpdate ) {
		UpdateClient.selectedUpdate = selectedUpdate;
	}

}
