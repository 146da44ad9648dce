/*
 * Taps through the menus with GameHarness pointer events, aiming each tap from layout fields read
 * by reflection. It then drags on the race screen and checks the flags in keyState and the car's
 * heading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch: tapping a menu item selects it, the bottom-right button goes back, tapping a car on the
 * slider picks it, and dragging on the race steers; dragging down brakes.
 */
public class TouchTest {
    @Test
    public void tapsSelectAndDragSteers() throws Exception {
        GameScreen screen = GameHarness.toMainMenu();
        int centerX = GameHarness.intField(screen, "centerX"), centerY = GameHarness.intField(screen, "centerY");
        int line = GameHarness.intField(screen, "lineHeight");
        // One line height below the Play tap point at centerY - 4.
        GameHarness.tap(centerX, centerY + line - 4); // the second item: Options
        GameHarness.awaitState(11, 3000);
        // Taps 4 and 6 pixels inside the bottom-right corner, where the back button is.
        GameHarness.tap(GameHarness.intField(screen, "screenWidth") - 4, GameHarness.intField(screen, "screenHeight") - 6);
        GameHarness.awaitState(6, 3000);

        GameHarness.tap(centerX, centerY - 4); // Play
        GameHarness.awaitState(7, 3000);
        GameHarness.tap(centerX, centerY - 4); // Race
        GameHarness.awaitState(8, 3000);
        GridMenu slider = (GridMenu) GameHarness.get(screen, "slider");
        // Targets the third column of the first row: with itemX 10, cellWidth 40 and cellSpacing
        // 4, the tap lands at 10 + 2 * 44 + 2 = 100, two pixels inside the cell.
        int x = GameHarness.intField(slider, "itemX") + 2 * (GameHarness.intField(slider, "cellWidth") + GameHarness.intField(slider, "cellSpacing")) + 2;
        int y = GameHarness.intField(slider, "itemY") - 2;
        GameHarness.tap(x, y); // third car of the first row
        GameHarness.awaitState(9, 3000);
        // The index is zero-based, so 2 is the third car.
        assertEquals(2, GameHarness.intField(screen, "selectedIndex"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(10, 3000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(32, 8000);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.awaitState(27, 3000);
        Thread.sleep(3500);

        Agent car = ((Agent[]) GameHarness.get(GameHarness.get(screen, "engine"), "cars"))[0];
        GameHarness.hold(GameHarness.UP, 2000);
        int heading = car.heading;
        // UP stays pressed through the drag, so the car keeps moving while steering is tested.
        GameHarness.display().keyPressed(GameHarness.UP);
        GameHarness.display().pointerPressed(centerX, centerY);
        for (int i = 1; i <= 10; i++) {
            // Ten steps of 3 pixels end 30 pixels right of where the pointer went down.
            GameHarness.display().pointerDragged(centerX + 3 * i, centerY + 2);
            Thread.sleep(100);
        }
        FlagBuffer keys = (FlagBuffer) GameHarness.get(screen, "keyState");
        assertTrue("drag holds a steering key", keys.isPressed(1) || keys.isPressed(2));
        Thread.sleep(1000);
        GameHarness.display().pointerReleased(centerX + 30, centerY + 2);
        GameHarness.display().keyReleased(GameHarness.UP);
        assertTrue("car turned", car.heading != heading);

        GameHarness.display().pointerPressed(centerX, centerY);
        // A 12-pixel drag upward must set flag 4.
        GameHarness.display().pointerDragged(centerX, centerY - 12);
        Thread.sleep(100);
        assertTrue("drag up gives throttle", keys.isPressed(4));
        for (int i = 1; i <= 5; i++) {
            // Steps of 6 pixels end 30 pixels below the press point; flag 8 must then be set and
            // flag 4 cleared.
            GameHarness.display().pointerDragged(centerX, centerY + 6 * i);
            Thread.sleep(100);
        }
        assertTrue("drag down brakes and lets go of the throttle", keys.isPressed(8) && !keys.isPressed(4));
        GameHarness.display().pointerReleased(centerX, centerY + 30);
    }
}
