/*
 * Resets a program's settings by rewriting the value of one key in an INI file and by moving every
 * entry of each existing profile folder into a save folder before deleting that folder. The
 * shorter constructor passes null for the INI file, key and value, so usesIni is false and
 * resetINI returns without touching anything. Errors are printed rather than thrown.
 */
package com.quadevel.uninstaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class GameUninstaller {
    /**
     * A null iniFile disables INI handling; iniKey and iniValue are only read when it is set.
     */
    private final File iniFile, saveFolder;
    private final File[] profileFolders;
    private final String iniKey, iniValue;
    private final String name;

    public GameUninstaller( File saveFolder, File[] profileFolders, String name ) {
        this ( saveFolder, profileFolders, name, null, null, null);
    }
    
    public GameUninstaller( File saveFolder, File[] profileFolders, String name, File iniFile, String iniKey, String iniValue) {
        this.saveFolder = saveFolder;
        this.profileFolders = profileFolders;
        this.name = name;
        this.iniFile = iniFile;
        this.iniKey = iniKey;
        this.iniValue = iniValue;
    }

    public File getINI() {
        return this.iniFile;
    }

    public String getName() {
        return name;
    }

    public void resetINI() {
        if ( !usesIni() )
            return;

        try {
            // The whole file is read into memory, and each line is re-terminated with the platform
            // separator, so the rewritten file uses that separator throughout.
            BufferedReader in = new BufferedReader ( new FileReader( iniFile ) );
            String line, newLine = System.getProperty("line.separator");
            StringBuilder file = new StringBuilder( 1024 );
            try {
                while ( ( line = in.readLine() ) != null) {
                    file.append( line );
                    file.append( newLine );
                }
            } finally {
                in.close();
            }

            // Only the first line that starts with iniKey followed by its separator is rewritten.
            // If there is none, the file is left untouched.
            int start = file.indexOf( iniKey );
            // A match is skipped if it is not at the start of a line or if a letter or digit
            // follows it, which would make it part of a longer key: with key "Res", "Resolution=1"
            // at offset 0 is passed over and a later "Res=2" line is chosen.
            while ( start > 0 && file.charAt( start - 1 ) != '\n'
                    || start != -1 && Character.isLetterOrDigit( file.charAt( start + iniKey.length() ) ) )
                start = file.indexOf( iniKey, start + 1 );
            if ( start != -1 ) {
                // skip the key and its one-character separator, then replace the rest of the line
                start += iniKey.length() + 1;
                // Every line was given a separator when read, so the search for the line end
                // always finds one; for "Res=2", start lands on "2" and only that text is
                // replaced.
                file.replace( start, file.indexOf( newLine, start ), iniValue );

                try {
                    // FileWriter truncates the file, and the whole buffer is written back.
                    BufferedWriter out = new BufferedWriter ( 
                        new FileWriter( iniFile ) );
                    try {
                        out.write( file.toString() );
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace( System.err );
                }
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace( System.err );
        } catch (IOException ioe) {
            ioe.printStackTrace( System.err );
        }
    }

    public void resetProfiles() {        
        for ( int i = 0; i < profileFolders.length; i ++ ) {
            if ( profileFolders[i].exists() ) {
                File[] files = profileFolders[i].listFiles();
                
                if ( files != null )
                    for ( int j = 0; j < files.length; j ++ )
                        if ( !files[j].renameTo( new File( saveFolder, files[j].getName() ) ) )
                            System.out.println( "Unable to move: " + files[j].getPath() );
                
                // File.delete does not remove a directory that still holds entries, so a folder
                // with unmoved files survives.
                profileFolders[i].delete();
            }
        }
    }

    public boolean usesIni() {
        return iniFile != null;
    }
}
