package stub;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Stand-in for the maker's firmware FTP server: the registry's Apache FtpServer serving stubs/host/ftp (one
 * folder of made-up firmware files per reader firmware name) where the app's ftp_server_* settings point:
 * 127.0.0.1, port 2121, user "firmware", password "firmware".
 */
public final class FirmwareServer {
    public static final int PORT = 2121;
    public static final String USER = "firmware";
    public static final String PASSWORD = "firmware";
    public static final File ROOT = new File("stubs/host/ftp");
    private static FtpServer server;

    private FirmwareServer() {
    }

    /** Starts the server once for this JVM; it serves until the JVM ends. */
    public static synchronized void start() throws FtpException {
        if (server != null) {
            return;
        }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(PORT);
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(ROOT.getAbsolutePath());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
    }
}
