import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.quadevel.uninstaller.GameUninstaller;
import com.quadevel.uninstaller.Uninstaller;

/**
 * Opens the uninstall wizard as a calling program does. Run it from the installed folder; each
 * argument is one game: "name,save folder,profile folder[,INI file,key,value]".
 */
public class UninstallerExample {
    public static void main(final String[] args) {
        final GameUninstaller[] games = new GameUninstaller[args.length];
        for (int i = 0; i < args.length; i++) {
            final String[] part = args[i].split(",");
            final File[] profileFolders = { new File(part[2]) };
            games[i] = part.length < 6 ? new GameUninstaller(new File(part[1]), profileFolders, part[0])
                    : new GameUninstaller(new File(part[1]), profileFolders, part[0], new File(part[3]), part[4],
                            part[5]);
        }
        SwingUtilities.invokeLater(() -> {
            // stands for the calling program's own window, shown again when the wizard is cancelled
            final JFrame callingProgram = new JFrame("Calling program");
            callingProgram.setSize(400, 300);
            callingProgram.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            new Uninstaller(callingProgram, games).setVisible(true);
        });
    }
}
