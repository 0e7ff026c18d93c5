/*
 * Drives the Uninstaller wizard by clicking its buttons on the Swing event thread and finds
 * components by type and text through a recursive search. It checks the first card, stepping over
 * the cards, and cancel or close. Full runs use layOutAndOpen to write an installed folder into
 * the working directory and finish to run the uninstall to its end. The test then checks which
 * files, folders and INI values remain, the exact batch file text, and the report shown in the
 * text area. Every window a test opens is disposed on the event thread.
 */
package com.quadevel.uninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quadevel.uninstaller.GameUninstallerTest.read;
import static com.quadevel.uninstaller.GameUninstallerTest.write;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Drives the wizard through its buttons. Surefire runs it in target/installed, which stands for
 * the installed folder that the uninstall works on.
 */
public class UninstallerTest {
    /**
     * The INI files and the report use the platform separator, while the batch file is expected
     * with fixed \r\n endings.
     */
    private static final String NL = System.getProperty("line.separator");

    @Test
    public void opensWithOneCheckedBoxPerGame() throws Exception {
        final Uninstaller wizard = open(null, game("Game A"), game("Game B"));

        assertEquals("Uninstaller", wizard.getTitle());
        // The wizard is expected to carry two icon images.
        assertEquals(2, wizard.getIconImages().size());
        final List<JCheckBox> boxes = all(wizard, JCheckBox.class);
        assertEquals(2, boxes.size());
        assertEquals("Game A", boxes.get(0).getText());
        assertEquals("Game B", boxes.get(1).getText());
        // Every game starts checked, so by default each one is reset.
        assertTrue(boxes.get(0).isSelected() && boxes.get(1).isSelected());
        onEdt(wizard::dispose);
    }

    @Test
    public void stepsForwardAndBackOverTheFirstFourCards() throws Exception {
        final Uninstaller wizard = open(null, game("Game A"));
        final JButton back = button(wizard, JButton.class, "Back");
        final JButton next = button(wizard, JButton.class, "Next");

        assertFalse(back.isEnabled());
        // The fourth card is reached after three Next clicks, and there the same button reads
        // "Finish". Three Back clicks return to the first card, where Back is disabled again.
        click(next);
        assertTrue(back.isEnabled());
        click(next);
        click(next);
        assertEquals("Finish", next.getText());
        click(back);
        assertEquals("Next", next.getText());
        click(back);
        click(back);
        assertFalse(back.isEnabled());
        onEdt(wizard::dispose);
    }

    @Test
    public void cancelAndTheCloseBoxDisposeTheWizard() throws Exception {
        final JFrame caller = new JFrame("Caller");
        final Uninstaller wizard = open(caller, game("Game A"));
        click(button(wizard, JButton.class, "Cancel"));
        assertFalse(wizard.isDisplayable());
        // The caller frame is never shown by the test itself, so its visibility proves that Cancel
        // brings it back.
        assertTrue(caller.isVisible());
        onEdt(caller::dispose);

        final Uninstaller alone = open(null, game("Game A"));
        // With no caller, the close box alone must dispose the wizard.
        onEdt(() -> alone.dispatchEvent(new WindowEvent(alone, WindowEvent.WINDOW_CLOSING)));
        assertFalse(alone.isDisplayable());
    }

    @Test
    public void uninstallsTheCheckedGamesAndWritesTheBatchFile() throws Exception {
        final Uninstaller wizard = layOutAndOpen();
        // Every radio button labelled "No" is chosen. The assertions below check the result: help
        // files and profile data are deleted, and profile_manger.ini is added to the batch file.
        for (final JRadioButton no : all(wizard, JRadioButton.class)) {
            if (no.getText().equals("No")) {
                click(no);
            }
        }
        // Unchecking Game B means only Game A's profiles and INI are reset. The checks below see
        // gameprofiles/a gone while gameprofiles/b and its file remain.
        click(button(wizard, JCheckBox.class, "Game B"));
        final String output = finish(wizard);

        assertTrue(new File("saves/a/slot.sav").exists());
        assertFalse(new File("gameprofiles/a").exists());
        assertTrue(new File("gameprofiles/b/slot.sav").exists());
        // Other=1 survives the rewrite, and a separator is added after the last line.
        assertEquals("[Paths]" + NL + "SaveDir=saves\\a" + NL + "Other=1" + NL, read(new File("a.ini")));
        assertEquals("[Paths]" + NL + "SaveDir=saves\\b" + NL, read(new File("b.ini")));
        for (final String gone : new String[] { "lib/help_docs/about.html", "lib/help_docs/assets/global.css",
                "profiles/default.png", "profiles/profiles.obj", "lib/help_docs", "profiles" }) {
            assertFalse(gone, new File(gone).exists());
        }
        // profile_manger.ini is still present, since it is only listed in the batch file.
        // lib/own.txt was not among the files removed, so lib stays and its failed delete is
        // reported.
        assertTrue(new File("profile_manger.ini").exists());
        assertTrue(new File("lib/own.txt").exists());
        assertTrue(output, output.contains("Unable to Delete: lib" + NL));
        // The batch file waits on CHOICE with a default of y, then erases the jar, the log, the
        // settings file and itself, with no trailing line break.
        assertEquals("CHOICE /T 2 /C YN /D y /N\r\nerase \"Profile Manager.jar\"\r\nerase \"error.log\"\r\n"
                + "erase \"profile_manger.ini\"\r\nerase uninstall.bat", read(new File("uninstall.bat")));
        assertEquals(100, all(wizard, JProgressBar.class).get(0).getValue());
        assertTrue(button(wizard, JButton.class, "Close").isEnabled());
        onEdt(wizard::dispose);
    }

    @Test
    public void keepsTheSettingsAndProfileDataByDefault() throws Exception {
        final Uninstaller wizard = layOutAndOpen();
        final String output = finish(wizard);

        assertFalse(new File("gameprofiles/b").exists());
        assertTrue(new File("profiles/profiles.obj").exists());
        assertTrue(output, output.contains("Unable to Delete: profiles" + NL));
        assertEquals("CHOICE /T 2 /C YN /D y /N\r\nerase \"Profile Manager.jar\"\r\nerase \"error.log\"\r\n"
                + "erase uninstall.bat", read(new File("uninstall.bat")));
        onEdt(wizard::dispose);
    }

    @Test
    public void aFailedUninstallIsNotReportedAsDoneAndCanBeCancelled() throws Exception {
        final JFrame caller = new JFrame("Caller");
        // This subclass makes resetProfiles throw. The run must print the exception, must not
        // print "Done" and must leave Finish disabled, while Cancel still closes the wizard and
        // shows the caller.
        final Uninstaller wizard = open(caller, new GameUninstaller(new File("saves"), new File[0], "Game A") {
            @Override
            public void resetProfiles() {
                throw new IllegalStateException("profile reset failed");
            }
        });
        final String output = finish(wizard);

        assertTrue(output, output.contains("IllegalStateException: profile reset failed"));
        assertFalse(output, output.contains("Done"));
        assertFalse(button(wizard, JButton.class, "Finish").isEnabled());
        click(button(wizard, JButton.class, "Cancel"));
        assertFalse(wizard.isDisplayable());
        assertTrue(caller.isVisible());
        onEdt(caller::dispose);
    }

    /**
     * Lays out an installed folder in the working directory and opens the wizard on two games.
     */
    private static Uninstaller layOutAndOpen() throws Exception {
        // Each file's content is its own path, so only its presence matters.
        for (final String file : new String[] { "lib/help_docs/about.html", "lib/help_docs/assets/global.css",
                "profiles/default.png", "profiles/profiles.obj", "profile_manger.ini", "error.log",
                "Profile Manager.jar", "lib/own.txt", "gameprofiles/a/slot.sav", "gameprofiles/b/slot.sav" }) {
            write(new File(file), file);
        }
        write(new File("a.ini"), "[Paths]" + NL + "SaveDir=C:\\Games\\A" + NL + "Other=1");
        write(new File("b.ini"), "[Paths]" + NL + "SaveDir=C:\\Games\\B");
        // The save folders are created so the profile files have somewhere to move.
        new File("saves/a").mkdirs();
        new File("saves/b").mkdirs();
        return open(null,
                new GameUninstaller(new File("saves/a"), new File[] { new File("gameprofiles/a") }, "Game A",
                        new File("a.ini"), "SaveDir", "saves\\a"),
                new GameUninstaller(new File("saves/b"), new File[] { new File("gameprofiles/b") }, "Game B",
                        new File("b.ini"), "SaveDir", "saves\\b"));
    }

    /**
     * Goes on to the last card, tries the close box while the uninstall runs, waits for the
     * uninstall to end and returns what it printed.
     */
    private static String finish(final Uninstaller wizard) throws Exception {
        // The button is looked up while it still reads "Next" and then kept. Its text changes to
        // "Finish" on the fourth card, so the fourth click starts the uninstall.
        final JButton next = button(wizard, JButton.class, "Next");
        final JButton cancel = button(wizard, JButton.class, "Cancel");
        click(next);
        click(next);
        click(next);
        // The click and the close event run in one event-thread task, so the close arrives while
        // the uninstall is running. The wizard must then stay displayable.
        onEdt(() -> {
            next.doClick();
            wizard.dispatchEvent(new WindowEvent(wizard, WindowEvent.WINDOW_CLOSING));
        });
        assertTrue("closed while the uninstall runs", wizard.isDisplayable());
        final long end = System.currentTimeMillis() + 10000;
        // The loop polls every 50 ms for up to 10 seconds. On success the main button becomes
        // enabled again, as Close in the first full-run test. On failure Cancel becomes enabled
        // instead.
        while (!next.isEnabled() && !cancel.isEnabled()) {
            assertTrue("the uninstall does not end", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        final String[] output = new String[1];
        // The text area is read on the event thread, and a one-element array carries the result
        // out of the lambda.
        onEdt(() -> output[0] = all(wizard, JTextArea.class).get(0).getText());
        return output[0];
    }

    private static GameUninstaller game(final String name) {
        // These games have no INI and share a "saves" folder that these tests do not create.
        return new GameUninstaller(new File("saves"), new File[0], name);
    }

    private static Uninstaller open(final JFrame returnTo, final GameUninstaller... games) throws Exception {
        // invokeAndWait returns only after the lambda has run, so wizard[0] is set before it is
        // returned.
        final Uninstaller[] wizard = new Uninstaller[1];
        onEdt(() -> {
            wizard[0] = new Uninstaller(returnTo, games);
            wizard[0].setVisible(true);
        });
        return wizard[0];
    }

    private static void onEdt(final Runnable runnable) throws Exception {
        // invokeAndWait blocks until the task has run and wraps any exception it throws, hence the
        // broad throws clause.
        SwingUtilities.invokeAndWait(runnable);
    }

    private static void click(final AbstractButton button) throws Exception {
        onEdt(button::doClick);
    }

    /**
     * The first match in depth-first order is returned. An AssertionError fails the test when no
     * such button exists.
     */
    private static <T extends AbstractButton> T button(final Container in, final Class<T> type, final String text) {
        for (final T button : all(in, type)) {
            if (button.getText().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
    }

    /**
     * A parent is listed before its children, and the children of a match are still searched,
     * because a matching component can be a Container too. The checkbox order asserted earlier
     * relies on this order.
     */
    private static <T extends Component> List<T> all(final Container in, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Component child : in.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}
