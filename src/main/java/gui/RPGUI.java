/*
 * Launches the desktop application. main prepares paths, the log file, system info, build type,
 * look and feel and localisation in that order, stops with an error dialog when the INI file or
 * the build type is missing, and calls start only when the build flag allows it. start builds the
 * RecoveryEngine, loads its plugins from the run path, registers a shutdown hook that closes the
 * engine's session, and shows the main frame on the event thread. The engine is kept in a static
 * field exposed through getEngine.
 */
package gui;

import engine.RecoveryEngine;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import util.LogPrintStream;

public class RPGUI {

	private static final String logTag = "RPGUI";
	private static RecoveryEngine engine;

	public static RecoveryEngine getEngine() {
		return engine;
	}

	/**
	 * The values native and crossplatform map to UIManager's class names; any other value is used
	 * as a class name itself. A failure is swallowed and leaves the current look and feel, and the
	 * decoration flag is applied either way.
	 */
	private static void configureLookAndFeel() {

		if (AppSettings.settings.getBoolean("LookAndFeel", "SetLookAndFeel") == true) {

			try {
				String lnf = AppSettings.settings.getString("LookAndFeel",
						"LookAndFeel");

				if (lnf.equals("native")) {
					lnf = UIManager.getSystemLookAndFeelClassName();
				} else if (lnf.equals("crossplatform")) {
					lnf = UIManager.getCrossPlatformLookAndFeelClassName();
				}

				LogPrintStream
						.logTagged(logTag, "look&feel:" + lnf);
				
				UIManager.setLookAndFeel(lnf);

			} catch (Exception ex) {
			}
		}

		if ((AppSettings.settings.getBoolean("LookAndFeel",
				"DefaultLookAndFeelDecorated") == true)) {
			javax.swing.JFrame.setDefaultLookAndFeelDecorated(true);
		} else {
			javax.swing.JFrame.setDefaultLookAndFeelDecorated(false);
		}
	}

	public static void start() {

		engine = new RecoveryEngine();
		engine.loadPlugins(AppSettings.runPath.toString());

		LogPrintStream.logTagged(logTag, engine.getPluginsInfo());

		// add shutdown hook
		java.lang.Runtime.getRuntime()
			.addShutdownHook(new Thread() {

			@Override
			public void run() {
				LogPrintStream.logTagged(logTag, "shutdown hook");
				// Runs at JVM exit, including the System.exit after a finished update; engine was
				// assigned above before the hook was added.
				getEngine().closeSession();
			}
		});

		final ActionFrame mainFrame = ComponentFactory.createActionFrame();
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The constructor queues the instance itself, so creating it is enough, and start returns
		// before the frame becomes visible.
		class RunFrame implements Runnable {
			final JFrame frame;

			RunFrame(JFrame f) {
				this.frame = f;
				EventQueue.invokeLater(this);
			}

			@Override
			public final void run() {
				frame.setVisible(true);
			}
		}
		new RunFrame(mainFrame);
	}

	public static void main(String[] args) {

		try {
			AppSettings.initPaths();

			LogPrintStream.setupLogFile( AppSettings.logFilename );
			AppSettings.logSystemInfo();
			AppSettings.loadBuildType();
			// Set before any dialog below is created, so every later Swing component uses it.
			configureLookAndFeel();
			
			Localizer.init();

			if ( AppSettings.incompatibleVmDetected ) {
				JOptionPane.showMessageDialog(null, 
						Localizer.toHtml(Localizer.format("app_IncompatibleVM", 
								new String[] { AppSettings.javaVersion } ) ), 
						Localizer.getString("gui_Warning"), JOptionPane.WARNING_MESSAGE );
			}
			
			
			
			// A missing GUI Version entry is taken to mean the INI file was not found.
			if ( AppSettings.settings.getString( "GUI", "Version" ) == null ) {
				LogPrintStream.logErrorTagged(logTag,
					"Error: INI file not found!");

				JOptionPane.showMessageDialog(null, "Could not find INI file!", "Error",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			if ( AppSettings.buildType == null ) {
				LogPrintStream.logErrorTagged(logTag,
					"Error: BuildType file not found!");

				JOptionPane.showMessageDialog(null, "Could not find BuildType file!", "Error",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			if ( AppSettings.isBuildFlagSet() ) {
				start();

				// The automatic update runs only from a jar outside Web Start, and
				// non-interactively, so no progress dialog appears while checking.
				if ( AppSettings.webStartMode == false && AppSettings.jarMode ) {
					//perform update at application start
					if ( AppSettings.settings.getBoolean( "Updater", "RunUpdaterAtStart" ) == true )
						UpdateClient.startUpdate( false );
				}
			} else {
				LogPrintStream.logTagged(logTag,
					"Warning: starting not allowed by build type");
			}

			LogPrintStream.logTagged(logTag,
				"main function finished");

		} catch ( Exception ex ) {
			// Any startup exception is printed and also shown in a fixed-width HTML dialog.
			ex.printStackTrace();

			JOptionPane.showMessageDialog(new Component() {}, "<html><table width=\"300\"><tr><td>Exception occured: " + ex.toString()
				+ "</td></tr></table></html>",
				"Start error", JOptionPane.ERROR_MESSAGE);

			LogPrintStream.restore();
		}
	}
}
