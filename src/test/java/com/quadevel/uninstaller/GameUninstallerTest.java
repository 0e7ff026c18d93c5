/*
 * Exercises GameUninstaller on files in a JUnit temporary folder. For resetProfiles it checks that
 * files move into the save folder, that emptied profile folders are deleted, that an absent folder
 * is passed over, and that a file that cannot be moved is reported on System.out and left in
 * place. For resetINI it checks that only the first matching key is rewritten, that a file without
 * the key keeps its exact bytes, and that a game built without INI details is left alone.
 * UninstallerTest reuses the UTF-8 read and write helpers.
 */
package com.quadevel.uninstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameUninstallerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected texts are built with the platform separator because a rewritten INI file and the
     * printed report end each line with it.
     */
    private static final String NL = System.getProperty( "line.separator" );

    static void write( File file, String text ) throws IOException {
        // getAbsoluteFile is needed because a bare relative name such as "a.ini" has no parent.
        // mkdirs makes any missing folders, so callers can write into nested paths directly.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
    }

    static String read( File file ) throws IOException {
        return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    }

    @Test
    public void resetProfilesMovesEachFileToTheSaveFolderAndDeletesTheFolder() throws IOException {
        File save = tmp.newFolder( "save" );
        File first = new File( tmp.getRoot(), "profiles/one" ), second = new File( tmp.getRoot(), "profiles/two" );
        write( new File( first, "a.sav" ), "A" );
        write( new File( second, "b.sav" ), "B" );
        // This folder is never created, so an absent folder sits between two real ones and must
        // neither stop the reset nor be created.
        File missing = new File( tmp.getRoot(), "profiles/none" );

        new GameUninstaller( save, new File[] { first, missing, second }, "Game" ).resetProfiles();

        assertEquals( "A", read( new File( save, "a.sav" ) ) );
        assertEquals( "B", read( new File( save, "b.sav" ) ) );
        assertFalse( first.exists() );
        assertFalse( second.exists() );
        assertFalse( missing.exists() );
    }

    @Test
    public void resetProfilesReportsAFileItCannotMoveAndKeepsItsFolder() throws IOException {
        File profile = new File( tmp.getRoot(), "profile" );
        write( new File( profile, "a.sav" ), "A" );
        // System.out is swapped for an auto-flushing buffer so the report can be compared. The
        // finally block restores it even if resetProfiles throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut( new PrintStream( printed, true ) );
        try {
            // The save folder does not exist, so the move of a.sav has nowhere to go.
            new GameUninstaller( new File( tmp.getRoot(), "no-such-save" ), new File[] { profile }, "Game" )
                .resetProfiles();
        } finally {
            System.setOut( out );
        }
        assertEquals( "Unable to move: " + new File( profile, "a.sav" ).getPath() + NL, printed.toString() );
        assertTrue( new File( profile, "a.sav" ).exists() );
    }

    @Test
    public void resetINIReplacesTheValueAfterTheFirstKeyOnly() throws IOException {
        File ini = tmp.newFile( "game.ini" );
        // Two SaveDir lines show that only the first is replaced. The missing separator after the
        // last line shows, through the expected text below, that the rewrite ends every line with
        // NL.
        write( ini, "[Paths]" + NL + "SaveDir=C:\\old\\saves" + NL + "SaveDir=second" + NL + "Other=1" );

        new GameUninstaller( tmp.getRoot(), new File[0], "Game", ini, "SaveDir", "saves" ).resetINI();

        assertEquals( "[Paths]" + NL + "SaveDir=saves" + NL + "SaveDir=second" + NL + "Other=1" + NL, read( ini ) );
    }

    @Test
    public void resetINILeavesAFileWithoutTheKeyAsItWas() throws IOException {
        File ini = tmp.newFile( "game.ini" );
        // A rewrite would end every line with NL, as the test above shows. Identical bytes
        // therefore prove that this file was not rewritten.
        write( ini, "[Paths]\r\nOther=1" );
        byte[] before = Files.readAllBytes( ini.toPath() );

        new GameUninstaller( tmp.getRoot(), new File[0], "Game", ini, "SaveDir", "saves" ).resetINI();

        assertArrayEquals( before, Files.readAllBytes( ini.toPath() ) );
    }

    @Test
    public void aGameWithoutIniDoesNothingOnResetINI() {
        GameUninstaller game = new GameUninstaller( tmp.getRoot(), new File[0], "Game" );

        // The test passes as long as resetINI throws nothing when no INI was given.
        assertFalse( game.usesIni() );
        game.resetINI();
    }
}
