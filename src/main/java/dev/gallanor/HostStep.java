package dev.gallanor;

/**
 * A step run on the app's thread for the view: the split-mode start, and the text menu's and
 * keyboard's actions, sent as the keys and text edits the core takes from a keyboard.
 */
final class HostStep implements Runnable {
	final int kind;

	HostStep(int kind) {
		this.kind = kind;
	}

	@Override public void run() {
		switch (kind) {
			case 10 -> Native.start();
			// Select all, copy and cut: the menu's, MBInput's and CatchInput's, as Ctrl+A, C and X.
			case 11, 20, 19 -> Native.key(12, 0);
			case 12, 21, 15 -> Native.key(13, 0);
			case 13, 22, 16 -> Native.key(14, 0);
			// A committed newline and the editor's action both go as Enter.
			case 24, 17, 23, 14 -> Native.key(7, 0);
			// The composition ends as it stands.
			case 18 -> Native.text(2, "", 0, 0);
			default -> Host.log("host step: no kind " + kind);
		}
	}
}
