/*
 * Tracks a floating call window's box in pixels inside a surface rectangle that bounds() sets, and
 * bounds() must run before the other methods give meaningful positions. resize() picks a voice
 * square, a taller video box, or a small edge handle when collapsed, each capped to the surface.
 * clamp() keeps x and y inside it. move() handles drags, dock() snaps to the nearer side, and
 * collapse() and expand() swap sizes while staying on that side.
 */
package cn.ka587.xingling;

final class NativeCallFloatState {
	private static final int VOICE_SIZE = 76, VIDEO_WIDTH = 96, VIDEO_HEIGHT = 144;
	private static final int HANDLE_WIDTH = 24, HANDLE_HEIGHT = 56;

	private final int voiceSize, videoWidth, videoHeight, handleWidth, handleHeight;
	int left, top, right, bottom, x, y, width, height;
	boolean dockLeft, collapsed;
	private boolean docked;

	NativeCallFloatState(int density) { this((float) density); }
	NativeCallFloatState(float density) {
		voiceSize = Math.round(VOICE_SIZE * density);
		videoWidth = Math.round(VIDEO_WIDTH * density);
		videoHeight = Math.round(VIDEO_HEIGHT * density);
		handleWidth = Math.round(HANDLE_WIDTH * density);
		handleHeight = Math.round(HANDLE_HEIGHT * density);
	}

	void bounds(int surfaceLeft, int surfaceTop, int surfaceRight, int surfaceBottom, boolean videoCall) {
		left = surfaceLeft;
		top = surfaceTop;
		// Right and bottom stay at least one pixel past left and top, so the size caps and clamp
		// ranges never go negative.
		right = Math.max(surfaceLeft + 1, surfaceRight);
		bottom = Math.max(surfaceTop + 1, surfaceBottom);
		resize(videoCall);
		// A docked or collapsed window snaps back to its side because a resize may have changed
		// its width.
		if (docked || collapsed) x = dockLeft ? left : right - width;
		clamp();
	}

	private void resize(boolean videoCall) {
		width = Math.min(right - left, collapsed ? handleWidth : videoCall ? videoWidth : voiceSize);
		height = Math.min(bottom - top, collapsed ? handleHeight : videoCall ? videoHeight : voiceSize);
	}

	void clamp() {
		x = Math.max(left, Math.min(right - width, x));
		y = Math.max(top, Math.min(bottom - height, y));
	}

	void move(int nextX, int nextY) {
		// A collapsed handle stays pinned to its edge, and only its vertical position follows the
		// drag.
		if (!collapsed) {
			docked = false;
			x = nextX;
		}
		y = nextY;
		clamp();
	}

	void dockTo(boolean nextDockLeft) {
		dockLeft = nextDockLeft;
		docked = true;
		x = dockLeft ? left : right - width;
		clamp();
	}

	/**
	 * The side is chosen by the window's centre: with left 0, right 1000, x 400 and width 76, the
	 * centre is 438, below 500, so it docks left.
	 */
	void dock() { dockTo(x + width / 2 < (left + right) / 2); }

	void collapse(boolean videoCall) {
		// The side is chosen from the expanded width before the handle size replaces it.
		dock();
		collapsed = true;
		resize(videoCall);
		dockTo(dockLeft);
	}

	void expand(boolean videoCall) {
		collapsed = false;
		resize(videoCall);
		dockTo(dockLeft);
	}

	boolean sitsAtDockEdge() { return x == (dockLeft ? left : right - width); }
	int edgeHandleWidth() { return Math.min(width, handleWidth); }
	int edgeHandleHeight() { return Math.min(height, handleHeight); }
	boolean pulledOut(int startX, int slop) { return collapsed && (dockLeft ? startX > slop : startX < -slop); }
}
