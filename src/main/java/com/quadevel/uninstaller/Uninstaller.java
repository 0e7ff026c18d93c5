/*
 * Walks the user through a five-card Swing wizard and then removes the application's installed
 * files from the working directory. Next and Back step a CardLayout, and a card counter decides
 * the button labels and which buttons are enabled. Reaching the fifth card redirects System.out
 * and System.err into the on-screen text area and starts a SwingWorker. The worker resets profiles
 * and INI files through the supplied GameUninstaller objects, deletes fixed lists of files and
 * folders, and writes a batch file for the files it cannot remove while this program runs,
 * reporting each step as a percentage. After the worker succeeds, Close launches that batch file
 * in its own console and exits the JVM, so the batch can erase the files this process was holding.
 */
package com.quadevel.uninstaller;

import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * The actual Uninstaller
 * <p>
 * The first card explains what the Uninstaller will be doing.
 * <p>
 * The second card asks the users if they want to keep the settings and profile
 * data files.
 * <p>
 * The third card asks which games the player wants to restore the profiles
 * for.
 * <p>
 * The fourth card is the closing statement.
 * <p>
 * The final card is the progress bar of the uninstall process.
 * <p>
 * Files that are still in use are erased afterwards by a batch file that is
 * started when the uninstaller exits.
 * 
 */
public class Uninstaller extends JFrame {
    private JButton cancelBtn;
    /**
     * Holds the five cards under a CardLayout. Cards appear in the order they are added in
     * initComponents, and gotoNextCard counts that same order with cardNum.
     */
    private JPanel cardPanel;
    private JPanel cardPanel1;
    private JPanel cardPanel2;
    private JPanel cardPanel3;
    private JPanel cardPanel4;
    private JPanel cardPanel5;
    /**
     * Holds one check box per game in a single-column grid inside jScrollPane2, so a long list of
     * games scrolls instead of stretching the card.
     */
    private JPanel gameListPanel;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JLabel keepProfileDataLabel;
    /**
     * Keeps the two profile radio buttons mutually exclusive. The worker only asks whether the No
     * button is selected.
     */
    private ButtonGroup keepProfilesButtonGroup;
    private JRadioButton keepProfilesNoRB;
    private JRadioButton keepProfilesYesRB;
    /**
     * Keeps the two settings radio buttons mutually exclusive. As with profiles, the worker only
     * checks the No button.
     */
    private ButtonGroup keepSettingsButtonGroup;
    private JLabel keepSettingsLabel;
    private JRadioButton keepSettingsNoRB;
    private JRadioButton keepSettingsYesRB;
    private JButton nextBtn;
    /**
     * Receives every character written to System.out and System.err once redirectSystemStreams has
     * run, including the worker's delete failures and any stack traces.
     */
    private JTextArea outputTxt;
    private JLabel panel1Label;
    private JLabel panel4Label;
    private JLabel pmUninstalLabel;
    private JButton prevBtn;
    private JLabel profileChangeLabel;
    /**
     * The default 0 to 100 range of a JProgressBar matches the percentage that SwingWorker
     * progress events carry, so values are set without scaling.
     */
    private JProgressBar progressBar;
    private JLabel uninstalIcon;
    private JLabel uninstallingLabel;

    /**
     * 
     * @param returnTo
     *            the JFrame to later show after this dialog has been closed.
     * @param games
     *            a list of available games.
     */
    public Uninstaller(final JFrame returnTo, final GameUninstaller[] games) {
        // games is assigned before initComponents because building the third card reads
        // games.length and each game's name to make the check boxes. Calling initComponents first
        // would fail on a null array.
        this.returnTo = returnTo;
        this.games = games;
        initComponents();
        // Two icon images are supplied so the window system can pick whichever size suits the
        // title bar or task switcher.
        final List<Image> iconImages = new ArrayList<>(2);
        iconImages.add(new ImageIcon(getClass().getResource(
                "/com/quadevel/uninstaller/resources/minus-circle.png")).getImage());
        iconImages.add(new ImageIcon(getClass().getResource(
                "/com/quadevel/uninstaller/resources/minus-circle_32.png")).getImage());
        setIconImages(iconImages);
    }

    // builds the components, the cards and their layouts
    private void initComponents() {

        keepSettingsButtonGroup = new ButtonGroup();
        keepProfilesButtonGroup = new ButtonGroup();
        pmUninstalLabel = new JLabel();
        uninstalIcon = new JLabel();
        cardPanel = new JPanel();
        cardPanel1 = new JPanel();
        panel1Label = new JLabel();
        cardPanel2 = new JPanel();
        keepSettingsLabel = new JLabel();
        keepSettingsYesRB = new JRadioButton();
        keepSettingsNoRB = new JRadioButton();
        keepProfileDataLabel = new JLabel();
        keepProfilesYesRB = new JRadioButton();
        keepProfilesNoRB = new JRadioButton();
        cardPanel3 = new JPanel();
        profileChangeLabel = new JLabel();
        jScrollPane2 = new JScrollPane();
        gameListPanel = new JPanel();
        cardPanel4 = new JPanel();
        panel4Label = new JLabel();
        cardPanel5 = new JPanel();
        uninstallingLabel = new JLabel();
        progressBar = new JProgressBar();
        jScrollPane1 = new JScrollPane();
        outputTxt = new JTextArea();
        cancelBtn = new JButton();
        nextBtn = new JButton();
        prevBtn = new JButton();
        jSeparator1 = new JSeparator();

        // nullify the default close procedure
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Uninstaller");
        setLocationByPlatform(true);
        // Closing the window is routed to formWindowClosing, which finishes, closes or ignores the
        // request depending on how far the wizard has got.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        pmUninstalLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
        pmUninstalLabel.setText("Profile Manager Uninstaller");

        uninstalIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource(
                "/com/quadevel/uninstaller/resources/minus-circle_32.png")));

        // Navigation only uses next and previous on this layout, never show by name. The card
        // order therefore depends entirely on the order of the add calls below.
        cardPanel.setLayout(new CardLayout());

        panel1Label.setText("<html>This will uninstall the Profile Manager from your computer.<br><br>"
                + "To use the Profile Manager again you will have to re-install it.<br><br>"
                + "Click next to continue with the uninstallation.");

        final javax.swing.GroupLayout cardPanel1Layout = new javax.swing.GroupLayout(cardPanel1);
        cardPanel1.setLayout(cardPanel1Layout);
        cardPanel1Layout.setHorizontalGroup(cardPanel1Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel1Layout.createSequentialGroup().addContainerGap()
                        .addComponent(panel1Label, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(90, Short.MAX_VALUE)));
        cardPanel1Layout.setVerticalGroup(cardPanel1Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel1Layout.createSequentialGroup().addContainerGap()
                        .addComponent(panel1Label, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(149, Short.MAX_VALUE)));

        cardPanel.add(cardPanel1, "card1");

        keepSettingsLabel.setText("Would you like to keep your settings file?");

        keepSettingsButtonGroup.add(keepSettingsYesRB);
        // Yes is preselected for both questions, so settings and profile data are deleted only if
        // the user actively picks No.
        keepSettingsYesRB.setSelected(true);
        keepSettingsYesRB.setText("Yes");

        keepSettingsButtonGroup.add(keepSettingsNoRB);
        keepSettingsNoRB.setText("No");

        keepProfileDataLabel.setText("Would you like to keep your profile data?");

        keepProfilesButtonGroup.add(keepProfilesYesRB);
        keepProfilesYesRB.setSelected(true);
        keepProfilesYesRB.setText("Yes");

        keepProfilesButtonGroup.add(keepProfilesNoRB);
        keepProfilesNoRB.setText("No");

        final javax.swing.GroupLayout cardPanel2Layout = new javax.swing.GroupLayout(cardPanel2);
        cardPanel2.setLayout(cardPanel2Layout);
        cardPanel2Layout.setHorizontalGroup(cardPanel2Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel2Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                cardPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(
                                                cardPanel2Layout.createSequentialGroup()
                                                        .addComponent(keepProfilesYesRB)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(keepProfilesNoRB))
                                        .addGroup(
                                                cardPanel2Layout.createSequentialGroup()
                                                        .addComponent(keepSettingsYesRB)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(keepSettingsNoRB))
                                        .addComponent(keepSettingsLabel).addComponent(keepProfileDataLabel))
                        .addContainerGap(187, Short.MAX_VALUE)));
        cardPanel2Layout.setVerticalGroup(cardPanel2Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel2Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(keepSettingsLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                cardPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(keepSettingsYesRB).addComponent(keepSettingsNoRB))
                        .addGap(18, 18, 18)
                        .addComponent(keepProfileDataLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                cardPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(keepProfilesYesRB).addComponent(keepProfilesNoRB))
                        .addContainerGap(113, Short.MAX_VALUE)));

        cardPanel.add(cardPanel2, "card2");

        profileChangeLabel.setText("<html>Restore all saved games to the saved game folder<br>for the following games:");

        jScrollPane2.setBorder(null);

        // GridLayout needs at least four rows here, so short lists keep a fixed row height. With 2
        // games the grid has 4 rows, two of them empty; with 6 games it has 6 rows.
        gameListPanel.setLayout(new GridLayout(games.length < 4 ? 4 : games.length, 1));

        // gamesCB is indexed in parallel with games. The worker reads gamesCB[i] to decide whether
        // to reset games[i]'s profiles.
        gamesCB = new JCheckBox[games.length];

        for (int i = 0; i < games.length; i++) {
            // Every box starts checked, so by default the profiles of all games are restored.
            gamesCB[i] = new JCheckBox(games[i].getName(), true);
            gameListPanel.add(gamesCB[i]);
        }

        jScrollPane2.setViewportView(gameListPanel);

        final javax.swing.GroupLayout cardPanel3Layout = new javax.swing.GroupLayout(cardPanel3);
        cardPanel3.setLayout(cardPanel3Layout);
        cardPanel3Layout.setHorizontalGroup(cardPanel3Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel3Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                cardPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(profileChangeLabel, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 293,
                                                GroupLayout.PREFERRED_SIZE)).addContainerGap(90, Short.MAX_VALUE)));
        cardPanel3Layout.setVerticalGroup(cardPanel3Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel3Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(profileChangeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 174, Short.MAX_VALUE)
                        .addContainerGap()

        ));

        cardPanel.add(cardPanel3, "card3");

        panel4Label.setText("<html>You are now ready to uninstall the Profile Manger." + "<br>\n" + "<br>\n"
                + "Press finish to complete the uninstallation.");

        final javax.swing.GroupLayout cardPanel4Layout = new javax.swing.GroupLayout(cardPanel4);
        cardPanel4.setLayout(cardPanel4Layout);
        cardPanel4Layout.setHorizontalGroup(cardPanel4Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel4Layout.createSequentialGroup().addContainerGap()
                        .addComponent(panel4Label, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(142, Short.MAX_VALUE)));
        cardPanel4Layout.setVerticalGroup(cardPanel4Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel4Layout.createSequentialGroup().addContainerGap()
                        .addComponent(panel4Label, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(177, Short.MAX_VALUE)));

        cardPanel.add(cardPanel4, "card4");

        uninstallingLabel.setText("Uninstalling:");

        outputTxt.setColumns(20);
        outputTxt.setRows(5);
        jScrollPane1.setViewportView(outputTxt);

        final javax.swing.GroupLayout cardPanel5Layout = new javax.swing.GroupLayout(cardPanel5);
        cardPanel5.setLayout(cardPanel5Layout);
        cardPanel5Layout.setHorizontalGroup(cardPanel5Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                cardPanel5Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addGroup(
                                cardPanel5Layout
                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)
                                        .addGroup(
                                                cardPanel5Layout.createSequentialGroup()
                                                        .addComponent(uninstallingLabel).addGap(0, 0, Short.MAX_VALUE))
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE))
                        .addContainerGap()));
        cardPanel5Layout.setVerticalGroup(cardPanel5Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                javax.swing.GroupLayout.Alignment.TRAILING,
                cardPanel5Layout
                        .createSequentialGroup()
                        .addContainerGap()
                        .addComponent(uninstallingLabel)
                        .addGap(18, 18, 18)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE).addContainerGap()));

        cardPanel.add(cardPanel5, "card5");

        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelBtnActionPerformed(evt);
            }
        });

        nextBtn.setText("Next");
        nextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextBtnActionPerformed(evt);
            }
        });

        prevBtn.setText("Back");
        // Back starts disabled because the first card has no previous card. gotoNextCard enables
        // and disables it from then on.
        prevBtn.setEnabled(false);
        prevBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                prevBtnActionPerformed(evt);
            }
        });

        // Frame layout from top to bottom: a title row with the icon pushed to the right edge, a
        // separator, the card panel that takes all spare height, and a button row aligned to the
        // right, with Back and Next fixed at 70 pixels wide.
        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(cardPanel, GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addGroup(
                                                        layout.createSequentialGroup()
                                                                .addComponent(pmUninstalLabel)
                                                                .addPreferredGap(
                                                                        LayoutStyle.ComponentPlacement.RELATED,
                                                                        GroupLayout.DEFAULT_SIZE,
                                                                        Short.MAX_VALUE).addComponent(uninstalIcon))
                                                .addGroup(
                                                        javax.swing.GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE)
                                                                .addComponent(prevBtn, GroupLayout.PREFERRED_SIZE, 70,
                                                                        GroupLayout.PREFERRED_SIZE)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(nextBtn, GroupLayout.PREFERRED_SIZE, 70,
                                                                        GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
                                                                .addComponent(cancelBtn)))
                                .addContainerGap()).addComponent(jSeparator1));
        layout.setVerticalGroup(layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        javax.swing.GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                .addComponent(uninstalIcon, GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(pmUninstalLabel, GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cardPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(cancelBtn).addComponent(nextBtn).addComponent(prevBtn))
                                .addContainerGap()));

        // pack must follow all of the layout setup, because it sizes the frame from the preferred
        // sizes that these group layouts compute.
        pack();
    }

    /**
     * previous card
     * 
     * @param evt
     */
    private void prevBtnActionPerformed(ActionEvent evt) {
        // Back always goes one card earlier. It is disabled on the first card and on the fifth, so
        // it never wraps around.
        gotoNextCard(false);
    }

    /**
     * next card
     * 
     * @param evt
     */
    private void nextBtnActionPerformed(ActionEvent evt) {
        // Next has two roles. Before the worker finishes, it advances the wizard. After done is
        // set, its label reads Close, and it launches the batch file and exits the JVM.
        if (done) {
            finishUninstall();
        } else {
            gotoNextCard(true);
        }
    }

    /**
     * close the uninstaller
     *
     * @param evt
     */
    private void cancelBtnActionPerformed(ActionEvent evt) {
        // Cancel only disposes this frame. No file is touched before the fifth card, so cancelling
        // earlier leaves the installation unchanged.
        close();
    }

    /**
     * close the uninstaller
     * 
     * @param evt
     */
    private void formWindowClosing(WindowEvent evt) {
        // Once done is set, closing the window behaves like Close, so the batch file still runs
        // and the remaining files are erased.
        if (done) {
            finishUninstall();
        } else if (cancelBtn.isEnabled()) {
            // like Cancel, the close box does nothing while the uninstall runs
            close();
        }
    }

    /**
     * Files that can't be deleted now but must be deleted later, they are
     * deleted using uninstall.bat
     */
    private static final String[] ACTIVE_FILES = { "Profile Manager.jar", "error.log", "Profile Manager.exe",
            "lib\\Uninstaller.jar", "lib\\HelpSystem.jar", "profiles\\.profile_manager" };

    /**
     * Files that are always deleted.
     */
    private static final String[] DELETE_FILES = { "profiles/default.png", "lib/LICENSE.TXT",
            "lib/help_docs/about.html", "lib/help_docs/config-advanced.html", "lib/help_docs/config-basic.html",
            "lib/help_docs/config.html", "lib/help_docs/contents.xml", "lib/help_docs/custom-games.html",
            "lib/help_docs/edit-profile.html", "lib/help_docs/how-to-use.html", "lib/help_docs/index.html",
            "lib/help_docs/interface.html", "lib/help_docs/keyboard-shortcuts.html", "lib/help_docs/menus.html",
            "lib/help_docs/assets/blue-folder-search-result.png", "lib/help_docs/assets/global.css",
            "lib/help_docs/assets/profile-manager-icon.png", "lib/help_docs/assets/ui-add-custom-game.jpg",
            "lib/help_docs/assets/ui-config.jpg", "lib/help_docs/assets/ui-edit-profile.jpg",
            "lib/help_docs/assets/ui-menu-file.jpg", "lib/help_docs/assets/ui-menu-help.jpg",
            "lib/help_docs/assets/ui-menu-games.jpg", "lib/help_docs/assets/ui-menu-profile.jpg",
            "lib/help_docs/assets/ui-menu-right-click.jpg", "lib/help_docs/assets/ui-menu-tools.jpg",
            "lib/help_docs/assets/ui-main.jpg" };

    /**
     * Setting files that are only deleted if "Keep Settings File" is "No".
     */
    private static final String[] SETTINGS_FILES = { "profile_manger.ini", "lib\\games.xml" };

    /**
     * Profile files that are only deleted if "Keep Profile File" is "No".
     */
    private static final String[] PROFILE_FILES = { "profiles/profiles.obj" };

    /**
     * Folders that are always deleted.
     */
    private static final String[] DELETE_FOLDERS = { "lib/help_docs/assets", "lib/help_docs", "lib", "profiles" };

    /**
     * The uninstall batch file
     */
    private static final String UNINSTALL_BAT = "uninstall.bat";

    /**
     * The frame to return to later.
     */
    private final JFrame returnTo;

    /**
     * Refrance to the games to uninstall
     */
    private final GameUninstaller[] games;

    /**
     * The check boxes for which game folders to restore profiles for.
     */
    private JCheckBox[] gamesCB;

    /**
     * The number of the card to display the uninstaller progress.
     */
    private static final int FINAL_CARD_NUM = 5;

    /**
     * Used to track the current card
     */
    private int cardNum = 1;

    /**
     * Whether or not the uninstall is done
     */
    private boolean done = false;

    /**
     * Dispose this frame and make the return frame visible.
     */
    private void close() {
        // returnTo may be null. In that case only this frame is disposed and no other window is
        // shown.
        this.dispose();
        if (returnTo != null) {
            returnTo.setVisible(true);
        }
    }

    /**
     * Starts the uninstall batch file and exits.
     */
    private void finishUninstall() {
        try {
            // START opens the batch file in a new console process and returns at once, so the
            // batch keeps running after this JVM exits. Its opening delay gives System.exit time
            // to release the jar and log files before they are erased.
            Runtime.getRuntime().exec("CMD /C START " + UNINSTALL_BAT);
        } catch (IOException ioe) {
            // If the batch cannot be started, the stack trace goes to System.err and the program
            // still exits. The files left for the batch then stay on disk.
            ioe.printStackTrace(System.err);
        }
        // Exiting the JVM releases this program's hold on its own jar files, which is what lets
        // the batch file erase them.
        System.exit(0);
    }

    /**
     * Go to next or previous card
     * 
     * @param forward
     *            true will go to the next card, false to the previous card.
     */
    private void gotoNextCard(boolean forward) {
        // The cast holds because initComponents sets cardPanel's layout to a CardLayout before any
        // button can be pressed.
        CardLayout cl = (CardLayout) cardPanel.getLayout();
        if (forward) {
            cl.next(cardPanel);
            // cardNum mirrors the visible card, starting at 1. Going forward from 1 reaches 2, and
            // from 2 reaches 3; both enable Back. Reaching 4 relabels Next as Finish. Reaching 5
            // starts the uninstall.
            cardNum++;
            // Reaching the final card starts the uninstall and disables all three buttons, so the
            // wizard can't move or be cancelled from the buttons while the worker runs. Only done
            // re-enables Next, or Cancel when the uninstall failed.
            if (cardNum == FINAL_CARD_NUM) {
                prevBtn.setEnabled(false);
                nextBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                uninstall();
            } else if (cardNum == FINAL_CARD_NUM - 1) {
                // The fourth card is the closing statement, so Next is relabelled to show that the
                // next press begins the uninstall. Back stays enabled from the earlier cards.
                nextBtn.setText("Finish");
            } else {
                // Only cards two and three reach this branch, and both have a previous card to
                // return to.
                prevBtn.setEnabled(true);
            }
        } else {
            // Going back from card 4 reaches card 3 and restores the Next label. Going back from
            // card 2 reaches card 1 and disables Back.
            cl.previous(cardPanel);
            cardNum--;
            if (cardNum == 1) {
                prevBtn.setEnabled(false);
            }
            // Only a step back from the fourth card finds the Finish label. The check leaves the
            // label alone on other steps.
            if (nextBtn.getText().equals("Finish")) {
                nextBtn.setText("Next");
            }
        }
    }

    /**
     * Update the progress bar
     * 
     * @param evt
     */
    private void progressBarUpdate(final PropertyChangeEvent evt) {
        // SwingWorker also fires "state" changes through the same listener, so only "progress"
        // events are applied. These events arrive on the event dispatch thread, which allows the
        // bar to be set directly.
        if ("progress".equals(evt.getPropertyName())) {
            progressBar.setValue((Integer) evt.getNewValue());
        }
    }

    /**
     * Run the uninstall in the background
     */
    private void uninstall() {
        // redirect System's standard streams
        redirectSystemStreams();

        // Streams are redirected before the worker starts, so its "Unable to Delete" messages and
        // any stack traces show up in the text area instead of a console.
        final UninstallWorker uw = new UninstallWorker();
        // The listener forwards every worker property change to progressBarUpdate, which filters
        // for progress.
        uw.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                progressBarUpdate(evt);
            }
        });
        // start the uninstall
        uw.execute();
    }

    /**
     * Redirect System's out and error streams
     */
    private void redirectSystemStreams() {
        // An unbuffered sink that forwards each write straight to the text area. Both replacement
        // PrintStreams share it, so standard output and error text interleave in the order they
        // are written.
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single-byte write is appended as one character.
                updateTextArea(String.valueOf((char) b));
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Byte arrays are turned into text with the platform default charset before being
                // appended.
                updateTextArea(new String(b, off, len));
            }

            @Override
            public void write(byte[] b) throws IOException {
                // The whole-array form reuses the ranged write so both paths append the same way.
                write(b, 0, b.length);
            }
        };

        // Autoflush makes println and printStackTrace push their text to the sink as soon as each
        // line is complete.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
    }

    /**
     * Update the text area with the text
     * 
     * @param text
     */
    private void updateTextArea(final String text) {
        // Writes come from the worker thread, but JTextArea must only be changed on the event
        // dispatch thread. invokeLater queues each append there, and the queued appends run in the
        // order they were posted.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                outputTxt.append(text);
            }
        });
    }

    /**
     * Performs the uninstall in the background and reports the progress.
     */
    private class UninstallWorker extends SwingWorker<Void, Void> {

        /**
         * The starting 1.0 also accounts for the final step after the batch file is written. Using
         * double keeps the division in increaseProgress from truncating to zero.
         */
        private double count = 1.0; // divide by zero avoid

        private double progressCount = 0.0;

        /**
         * Do the uninstall process.
         */
        @Override
        protected Void doInBackground() throws Exception {
            // get total count for progress bar
            count += games.length;
            // Each checked game adds one more step for its profile reset, on top of the one step
            // per game added just above.
            for (int i = 0; i < games.length; i++) {
                if (gamesCB[i].isSelected()) {
                    count++;
                } // restoring profiles
            }
            // Every file in DELETE_FILES and every folder in DELETE_FOLDERS costs one step,
            // whether or not it exists.
            count += DELETE_FILES.length;
            count += DELETE_FOLDERS.length;
            // Profile and settings files are counted only when their No button is selected,
            // matching the branches below that increase progress for them.
            if (keepProfilesNoRB.isSelected()) {
                count += PROFILE_FILES.length;
            }
            if (keepSettingsNoRB.isSelected()) {
                count += SETTINGS_FILES.length;
            }

            // update the games list
            for (int i = 0; i < games.length; i++) {
                if (gamesCB[i].isSelected()) {
                    // Profiles are reset only for checked games, and that reset is the extra step
                    // counted for them.
                    games[i].resetProfiles();
                    increaseProgress();
                }
                // The INI reset runs only for games that use one and whose file is present. It
                // adds no step of its own.
                if (games[i].usesIni() && games[i].getINI().exists()) {
                    games[i].resetINI();
                }
                // Each game costs this one step whether or not anything was reset, matching the
                // games.length added to count.
                increaseProgress();
            }

            // delete files that can be deleted now
            for (int i = 0; i < DELETE_FILES.length; i++) {
                // Relative paths resolve against the process working directory, so the uninstaller
                // must run from the install folder to find these files.
                final File current = new File(DELETE_FILES[i]);
                if (current.exists()) {
                    // A failed delete is only reported. The loop continues and the step still
                    // counts, so one stuck file never stops the uninstall.
                    if (!current.delete()) {
                        System.out.println("Unable to Delete: " + DELETE_FILES[i]);
                    }
                }
                increaseProgress();
            }

            // Profile data is deleted directly rather than through the batch file, and only when
            // the user chose not to keep it.
            if (keepProfilesNoRB.isSelected()) {
                for (int i = 0; i < PROFILE_FILES.length; i++) {
                    final File current = new File(PROFILE_FILES[i]);
                    if (current.exists()) {
                        if (!current.delete()) {
                            System.out.println("Unable to Delete: " + PROFILE_FILES[i]);
                        }
                    }
                    increaseProgress();
                }
            }

            // delete the folders that can be deleted now
            for (int i = 0; i < DELETE_FOLDERS.length; i++) {
                // File.delete removes only empty directories, so the list runs from the deepest
                // folder up: assets, then help_docs, then lib. A folder that still holds files
                // fails here and is reported.
                if (!new File(DELETE_FOLDERS[i]).delete()) {
                    System.out.println("Unable to Delete: " + DELETE_FOLDERS[i]);
                }
                increaseProgress();
            }

            // create a batch file to delete the rest
            try {
                // FileWriter creates uninstall.bat in the working directory, or overwrites an
                // existing one.
                FileWriter fw = new FileWriter(UNINSTALL_BAT);
                // Every batch line ends with CRLF.
                fw.write("CHOICE /T 2 /C YN /D y /N\r\n");
                for (int i = 0; i < ACTIVE_FILES.length; i++) {
                    if (new File(ACTIVE_FILES[i]).exists()) {
                        // Only files that exist now are written to the batch. Names are quoted
                        // because some contain spaces, such as "Profile Manager.jar".
                        fw.write("erase \"" + ACTIVE_FILES[i] + "\"\r\n");
                    }
                }

                // Settings files the user chose not to keep are erased through the batch file
                // rather than deleted here.
                if (keepSettingsNoRB.isSelected()) {
                    for (int i = 0; i < SETTINGS_FILES.length; i++) {
                        if (new File(SETTINGS_FILES[i]).exists()) {
                            fw.write("erase \"" + SETTINGS_FILES[i] + "\"\r\n");
                        }
                        // Each settings file costs one step, matching what was added to count
                        // under the same condition.
                        increaseProgress();
                    }
                }
                // The batch's last command erases the batch file itself. This line has no trailing
                // line break.
                fw.write("erase " + UNINSTALL_BAT);
                fw.close();
            } catch (IOException ioe) {
                // The exception is printed to the text area, but doInBackground still returns
                // normally, so done takes the success path.
                ioe.printStackTrace(System.err);
            }
            // This final step matches the starting 1.0 in count.
            increaseProgress();

            // uninstall.bat waits 2 seconds before erasing the files still in
            // use by this program
            return null;
        }

        @Override
        public void done() {
            // done runs on the event dispatch thread. get rethrows any exception from
            // doInBackground, wrapped in an ExecutionException, which sends the worker to the
            // failure branch.
            try {
                get();
            } catch (Exception e) {
                // a failed uninstall shows its cause and is not finished; only Cancel is enabled
                e.printStackTrace(System.err);
                updateTextArea("\nThe uninstall failed ... Click cancel to close the uninstaller.");
                cancelBtn.setEnabled(true);
                return;
            }
            // The bar is filled directly once the worker has succeeded.
            progressBar.setValue(100);
            nextBtn.setText("Close");
            nextBtn.setEnabled(true);
            updateTextArea("\nDone ... Click close to exit and complete the uninstallation.");
            // done is set last. From then on, both Next (now Close) and the window's close box
            // call finishUninstall.
            done = true;
        }

        /**
         * Counts one more finished step and updates the progress.
         */
        private void increaseProgress() {
            // Increments before dividing. With 3 games, 2 of them checked, and Yes for both
            // questions, count is 1+3+2+27+4 = 37. The first step gives floor(1/37*100) = 2, the
            // 36th gives 97, and the 37th gives exactly 100. Steps always match count, so the
            // value never exceeds the 0 to 100 range that setProgress accepts.
            setProgress((int) Math.floor(++progressCount / count * 100));
        }
    }
}
