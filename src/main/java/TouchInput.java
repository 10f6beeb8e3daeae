/**
 * Turns a tap at screen coordinates into key codes passed to Input.press, so touch drives the same
 * handling as keys. handleTouch picks the hit areas by context in priority order: pause first,
 * then an open popup, then Game.state and, in state 1, Game.menuState. Rectangles come from the
 * fixed touchAreas table or from UiAnimTable.getRect, or are computed from Game.popupRect and
 * Game.panelRect. Rectangle tests go through isInside. handleMenuTouch supplies the shared set of
 * UiAnimTable areas used by several states.
 */
public abstract class TouchInput {
    /**
     * Each entry is {x, y, width, height}. Entries 0 and 1 sit in the bottom corners; for example,
     * {370, 207, 30, 18} ends at x 400 and y 225.
     */
    private static final short[][] touchAreas = {new short[]{0, 207, 30, 18}, new short[]{370, 207, 30, 18}, new short[]{150, 181, 100, 16}, new short[]{150, 153, 100, 28}, new short[]{150, 197, 100, 28}, new short[]{150, 113, 100, 22}, new short[]{150, 135, 100, 22}, new short[]{128, 55, 145, 51}, new short[]{128, 122, 145, 51}};
    /**
     * Holds the last rectangle fetched by handleMenuTouch, which is the only method that uses it.
     */
    private static short[] activeArea = null;
    /**
     * Set to true by handleMenuTouch when a tap lands in UiAnimTable rect (17, 39) and misses
     * every area tested before it. Nothing in this class sets it back to false.
     */
    public static boolean tapped = false;

    public static final boolean isInside(int x, int y, short[] rect) {
        // Edges are inclusive, so a rect covers width + 1 by height + 1 pixels. For example, {0,
        // 207, 30, 18} hits x 0 to 30 and y 207 to 225.
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    public static final void handleTouch(int x, int y) {
        // While paused, only the bottom-right area counts, and it sends 8192.
        if (Game.paused) {
            if (isInside(x, y, touchAreas[1])) {
                Input.press(8192);
            }

        } else {
            // An open popup takes every tap. Popup types other than 1 and 2 swallow the tap
            // without a press.
            if (Game.popupType > 0 && Game.popup != null) {
                if (Game.popupType == 1) {
                    Input.press(16384);
                } else if (Game.popupType == 2 && y < Game.popupRect[1] + Game.popupRect[3] && y > Game.popupRect[1] + Game.popupRect[3] - 30) {
                    if (x < 40) {
                        Input.press(4096);
                    } else if (x > 360) {
                        Input.press(8192);
                    }
                }

            } else {
                switch (Game.state) {
                    case 1:
                        switch (Game.menuState) {
                            case -2:
                                Input.press(16384);
                                break;
                            case -1:
                                // Areas 3, 2 and 4 are stacked at y 153 to 181, 181 to 197 and 197
                                // to 225. They share rows 181 and 197, where area 2 wins because
                                // it is tested first.
                                if (isInside(x, y, touchAreas[2])) {
                                    Input.press(16384);
                                } else if (isInside(x, y, touchAreas[3])) {
                                    Input.press(1);
                                } else if (isInside(x, y, touchAreas[4])) {
                                    Input.press(2);
                                }
                                break;
                            case 0:
                                // Tapping the choice that is already selected confirms it;
                                // tapping the other one only moves the selection there.
                                if (isInside(x, y, touchAreas[7])) {
                                    if (Settings.soundChoice == 1) {
                                        Input.press(16384);
                                    } else {
                                        Input.press(1);
                                    }
                                } else if (isInside(x, y, touchAreas[8])) {
                                    if (Settings.soundChoice == 2) {
                                        Input.press(16384);
                                    } else {
                                        Input.press(2);
                                    }
                                } else if (y < 14 && x < 72) {
                                    Input.press(16);
                                }
                                break;
                            case 2:
                                if (isInside(x, y, touchAreas[5])) {
                                    // Uses the same pattern as menu state 0, with Game.subState as
                                    // the current choice for areas 5 and 6.
                                    if (Game.subState == 0) {
                                        Input.press(16384);
                                    } else {
                                        Input.press(1);
                                    }
                                } else if (isInside(x, y, touchAreas[6])) {
                                    if (Game.subState == 1) {
                                        Input.press(16384);
                                    } else {
                                        Input.press(2);
                                    }
                                } else if (isInside(x, y, touchAreas[0])) {
                                    Input.press(4096);
                                } else if (isInside(x, y, touchAreas[1])) {
                                    Input.press(8192);
                                }
                                break;
                            case 4:
                                // This menu takes its two areas from UiAnimTable.getRect(25, 38)
                                // and (25, 39) rather than from touchAreas.
                                if (isInside(x, y, UiAnimTable.getRect(25, 38))) {
                                    Input.press(4096);
                                } else if (isInside(x, y, UiAnimTable.getRect(25, 39))) {
                                    Input.press(8192);
                                }
                                break;
                            case 5:
                                if (isInside(x, y, touchAreas[0])) {
                                    Input.press(4096);
                                } else if (isInside(x, y, touchAreas[1])) {
                                    Input.press(8192);
                                }
                                break;
                            case 6:
                            case 7:
                                if (isInside(x, y, touchAreas[1])) {
                                    Input.press(8192);
                                } else if (x < Game.panelRect[0] + Game.panelRect[2] && x > Game.panelRect[0] + Game.panelRect[2] - 45 && y > Game.panelRect[1] + Game.panelRect[3] + 10 && y < Game.panelRect[1] + Game.panelRect[3] + 28) {
                                    Input.press(8);
                                } else if (x < Game.panelRect[0] + 45 && x > Game.panelRect[0] && y > Game.panelRect[1] + Game.panelRect[3] + 10 && y < Game.panelRect[1] + Game.panelRect[3] + 28) {
                                    Input.press(4);
                                }
                                break;
                            case 8:
                                if (isInside(x, y, touchAreas[0])) {
                                    Input.press(4096);
                                } else if (isInside(x, y, touchAreas[1])) {
                                    Input.press(8192);
                                }
                        }
                        break;
                    case 3:
                        // A hit on one of the six slots sends the matching code from
                        // Tables.slotKeys and returns at once, so the later checks never see that
                        // tap.
                        for (byte index = 0; index < 6; ++index) {
                            if (isInside(x, y, UiAnimTable.getRect(17, 11 + index))) {
                                Input.press(Tables.slotKeys[index]);
                                return;
                            }
                        }

                        // Rect 21 sends 16. Any other tap falls through to the shared menu areas.
                        if (isInside(x, y, UiAnimTable.getRect(17, 21))) {
                            Input.press(16);
                        } else {
                            handleMenuTouch(x, y);
                        }
                        break;
                    case 4:
                        handleMenuTouch(x, y);
                        break;
                    case 8:
                        // In state 8, any tap sends 16384.
                        Input.press(16384);
                        break;
                    case 10:
                        if (GameMenuScreen.confirmDialog) {
                            if (isInside(x, y, touchAreas[0])) {
                                Input.press(4096);
                            } else if (isInside(x, y, touchAreas[1])) {
                                Input.press(8192);
                            }
                        } else {
                            handleMenuTouch(x, y);
                        }
                        break;
                    case 12:
                        handleMenuTouch(x, y);
                        break;
                    case 13:
                        if (isInside(x, y, touchAreas[0])) {
                            Input.press(4096);
                        } else if (isInside(x, y, touchAreas[1])) {
                            Input.press(8192);
                        }
                        break;
                    case 14:
                        handleMenuTouch(x, y);
                        // State 14 passes the same tap to both handlers, so one tap reaches both
                        // the shared menu areas and Settings.handleTouch.
                        Settings.handleTouch(x, y);
                }

            }
        }
    }

    /**
     * Tests eight UiAnimTable rects in a fixed order (42, 43, 44, 45, 40, 41, 38, 39) and acts on
     * the first hit only, so where rects overlap the earlier one wins. The last rect sets tapped
     * instead of pressing a key.
     */
    public static final void handleMenuTouch(int x, int y) {
        activeArea = UiAnimTable.getRect(17, 42);
        if (isInside(x, y, activeArea)) {
            Input.press(1);
        } else {
            activeArea = UiAnimTable.getRect(17, 43);
            if (isInside(x, y, activeArea)) {
                Input.press(4);
            } else {
                activeArea = UiAnimTable.getRect(17, 44);
                if (isInside(x, y, activeArea)) {
                    Input.press(2);
                } else {
                    activeArea = UiAnimTable.getRect(17, 45);
                    if (isInside(x, y, activeArea)) {
                        Input.press(8);
                    } else {
                        activeArea = UiAnimTable.getRect(17, 40);
                        if (isInside(x, y, activeArea)) {
                            Input.press(4096);
                        } else {
                            activeArea = UiAnimTable.getRect(17, 41);
                            if (isInside(x, y, activeArea)) {
                                Input.press(8192);
                            } else {
                                activeArea = UiAnimTable.getRect(17, 38);
                                if (isInside(x, y, activeArea)) {
                                    Input.press(16384);
                                } else {
                                    activeArea = UiAnimTable.getRect(17, 39);
                                    if (isInside(x, y, activeArea)) {
                                        tapped = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
