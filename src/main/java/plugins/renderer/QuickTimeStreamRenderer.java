/*
 * Registers a renderer plugin with the analyser engine by extending AnalyserPlugin and overriding
 * its hooks for initialisation, start, exporting a stream to a directory, the display name and the
 * Swing component, plus two static QuickTime helpers. None of these produce a result: the
 * constructor and each method end by throwing java.lang.Error. Because Error is not a subclass of
 * Exception, callers that catch only Exception will not stop it, and it propagates through them.
 */
package plugins.renderer;

import engine.AnalyserPlugin;
import engine.EndianStream;
import engine.StreamAnalyser;

import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;

/**
 * The QuickTime for Java classes could not be resolved when this class was
 * built, so every member fails with an {@link Error}.
 */
public class QuickTimeStreamRenderer extends AnalyserPlugin {

	private JPanel panel;
	private JPanel controlPanel;

	private boolean initialized;

	public QuickTimeStreamRenderer() {
		// The AnalyserPlugin constructor runs with a null argument before the Error below is
		// thrown. Any side effects it has therefore still happen, even though construction then
		// fails and no reference to the new object is returned.
		super(null);
		throw new Error("Unresolved compilation problems: \n\tThe import quicktime cannot be resolved\n\tThe import quicktime cannot be resolved\n\tThe import quicktime cannot be resolved\n\tThe import quicktime cannot be resolved\n\tThe import quicktime cannot be resolved\n\tThe import quicktime cannot be resolved\n\tThe import quicktime cannot be resolved\n\tMovie cannot be resolved (or is not a valid type) for the field QuickTimeStreamRenderer.m\n\tMovieController cannot be resolved (or is not a valid type) for the field QuickTimeStreamRenderer.mc\n\tMoviePlayer cannot be resolved (or is not a valid type) for the field QuickTimeStreamRenderer.mp\n\tQTComponent cannot be resolved (or is not a valid type) for the field QuickTimeStreamRenderer.qtc\n\tQTSession cannot be resolved\n\tQTException cannot be resolved or is not a type\n\tDataRef cannot be resolved or is not a type\n\tDataRef cannot be resolved or is not a type\n\tm cannot be resolved\n\tMovie cannot be resolved\n\tStdQTConstants cannot be resolved\n\tmp cannot be resolved\n\tMoviePlayer cannot be resolved or is not a type\n\tm cannot be resolved\n\tmc cannot be resolved\n\tMovieController cannot be resolved or is not a type\n\tm cannot be resolved\n\tqtc cannot be resolved\n\tqtc cannot be resolved\n\tQTFactory cannot be resolved\n\tmc cannot be resolved\n\tqtc cannot be resolved\n\tqtc cannot be resolved\n\tmc cannot be resolved\n\tm cannot be resolved\n\tmp cannot be resolved\n\tmp cannot be resolved\n\tqtc cannot be resolved\n\tm cannot be resolved\n\tQTException cannot be resolved or is not a type\n\tQTSession cannot be resolved\n\tm cannot be resolved\n\tm cannot be resolved\n\tQTException cannot be resolved or is not a type\n");
	}

	/**
	 * Construction always throws, so these overridden hooks cannot be reached through an instance
	 * made by this constructor, and each would throw an Error of its own anyway.
	 */
	@Override
	public final void onInit() {
		throw new Error("Unresolved compilation problems: \n\tQTSession cannot be resolved\n\tQTSession cannot be resolved\n\tQTSession cannot be resolved\n\tQTSession cannot be resolved\n");
	}

	@Override
	public final void start() {
		throw new Error("Unresolved compilation problem: \n\tQTSession cannot be resolved\n");
	}

	@Override
	public final void exportTo(EndianStream str, String name,
			StreamAnalyser analyser, File directory) {
		throw new Error("Unresolved compilation problems: \n\tQTSession cannot be resolved\n\tQTException cannot be resolved or is not a type\n");
	}

	@Override
	public final String getName() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public final Component getComponent() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Initialize QuickTime.
	 */
	public static void initQuickTime() {
		// Being static, this can be called without constructing the plugin, but like the instance
		// members it throws an Error instead of returning.
		throw new Error("Unresolved compilation problems: \n\tDataRef cannot be resolved or is not a type\n\tDataRef cannot be resolved or is not a type\n\tm cannot be resolved\n\tMovie cannot be resolved\n\tStdQTConstants cannot be resolved\n\tmp cannot be resolved\n\tMoviePlayer cannot be resolved or is not a type\n\tm cannot be resolved\n\tmc cannot be resolved\n\tMovieController cannot be resolved or is not a type\n\tm cannot be resolved\n\tqtc cannot be resolved\n\tqtc cannot be resolved\n\tQTFactory cannot be resolved\n\tmc cannot be resolved\n\tqtc cannot be resolved\n\tqtc cannot be resolved\n\tmc cannot be resolved\n\tm cannot be resolved\n\tmp cannot be resolved\n\tmp cannot be resolved\n\tqtc cannot be resolved\n\tm cannot be resolved\n\tQTException cannot be resolved or is not a type\n");
	}

	/**
	 * Private and static, so only code in this class can call it, and it also throws an Error.
	 */
	private static void cleanUp() {
		throw new Error("Unresolved compilation problems: \n\tm cannot be resolved\n\tm cannot be resolved\n\tQTException cannot be resolved or is not a type\n");
	}
}
