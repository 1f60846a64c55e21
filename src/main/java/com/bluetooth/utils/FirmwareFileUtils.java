package com.bluetooth.utils;

import android.content.Context;

import com.bluetooth.lock.BluetoothAplication;
import com.bluetooth.lock_vanderbilt.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import app.ble.util.FirmwareUtil;
import app.config.AppConfig;
import lib.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The firmware server over FTP: its host, port and login are the settings ftp_server_host, ftp_server_port,
 * ftp_user and ftp_password. Each reader's files lie in the folder named after its firmware name.
 */
public class FirmwareFileUtils {
    private static FTPClient client;
    private static String folder = "";

    /** The files in the server's folder subDir, or null when the server can't be reached. */
    public static synchronized FTPFile[] listFiles(String subDir) {
        try {
            FTPFile[] files = connect().listFiles(subDir);
            folder = subDir;
            return files;
        } catch (IOException e) {
            Logger.log("FTP list %s: %s", subDir, e);
            closeConnection();
            return null;
        }
    }

    /**
     * Downloads fileName from the folder listed last into AppConfig.updataPath and hands its bytes to
     * FirmwareUtil; false when it fails or its size is not the listed size.
     */
    public static synchronized boolean downloadFile(int size, String fileName) {
        File file = new File(AppConfig.updataPath, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!connect().retrieveFile(folder + "/" + fileName, out)) {
                return false;
            }
        } catch (IOException e) {
            Logger.log("FTP download %s: %s", fileName, e);
            closeConnection();
            return false;
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            if (bytes.length != size) {
                return false;
            }
            FirmwareUtil.setFirmware(fileName, size, bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void closeConnection() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.logout();
                client.disconnect();
            }
        } catch (IOException e) {
            Logger.log("FTP close: %s", e);
        }
        client = null;
    }

    private static FTPClient connect() throws IOException {
        if (client != null && client.isConnected()) {
            return client;
        }
        Context context = BluetoothAplication.getAppContext();
        client = new FTPClient();
        client.setConnectTimeout(5000);
        client.connect(context.getString(R.string.ftp_server_host),
                Integer.parseInt(context.getString(R.string.ftp_server_port)));
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())
                || !client.login(context.getString(R.string.ftp_user), context.getString(R.string.ftp_password))) {
            throw new IOException("FTP login refused: " + client.getReplyString());
        }
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }
}
