/*
 * Implements the media service by pairing a Media repository with Apache Commons Net FTP work
 * against one server. The server's host, user and encrypted password are read from system
 * parameters for the default account. Methods given an FTPClient work on a session the caller
 * opened with connectFtpClient and must close with disconnectFtpClient, while path-only methods
 * open and close their own. Uploads change to the target directory, creating each missing level
 * and placing a bundled index.html in every new folder. The stream is then stored in binary mode
 * under an id or name plus extension. Copying holds two sessions at once, one reading and one
 * writing.
 */
package com.ralvetro.qacoverage.service.media;

import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.repository.MediaRepository;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.util.SystemPasswordService;
import com.ralvetro.qacoverage.service.util.SystemPasswordServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MediaServiceImpl implements MediaService {

    private static final Logger LOGGER = LogManager.getLogger(MediaServiceImpl.class);

    @Autowired
    private MediaRepository mediaRepository;
    @Autowired
    private SystemParameterService systemParameterService;
    /**
     * Account name used as the key for every FTP setting lookup in connectFtpClient.
     */
    @Value("${account.default}")
    private String defaultAccountName;
    @Autowired
    private SystemPasswordService systemPasswordService;

    @Override
    public Media getById(UUID id) {
        // Returns null rather than throwing when no record has this id.
        return mediaRepository.findById(id).orElse(null);
    }

    @Override
    public Media createMedia(String fileCode, String fileExtension, MediaTypes mediaTypes, long size) {
        return mediaRepository.save(new Media(fileCode, fileExtension, mediaTypes, size));
    }
    /**
     * Not part of the interface; createParentFolder calls it for each folder it creates. It leaves
     * the client's working directory at workingDir and closes the given stream once the store is
     * attempted.
     */
    public void addIndexFile(FTPClient ftpClient, InputStream file, String workingDir) throws IOException {
        LOGGER.debug("Create index under " + workingDir);
        setWorkingPath(ftpClient, workingDir);
        // Binary mode keeps the bytes unchanged; ASCII mode would rewrite line endings.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        try {
            boolean done = ftpClient.storeFile("index.html", file);
            file.close();
            if (done) {
                LOGGER.debug("The index file is uploaded successfully.");
            }
        } catch (Exception e) {
        }
        showFtpServerReply(ftpClient);
    }

    @Override
    public FTPClient connectFtpClient() {
        String server = systemParameterService.getByNameAndAccountName("ftp_host_name", defaultAccountName).getValue();
        LOGGER.debug("~FTP CLIENT OPENING CONNECTION~");
        FTPClient ftpClient = new FTPClient();
        try {
            String username = systemParameterService.getByNameAndAccountName("ftp_username", defaultAccountName).getValue();
            // The password is kept encrypted in the system parameters and decrypted here in system
            // mode before login.
            String password = systemPasswordService.decrypt(systemParameterService.getByNameAndAccountName("ftp_password", defaultAccountName).getValue(), SystemPasswordServiceImpl.SYSTEM_MODE);
            ftpClient.connect(server);
            showFtpServerReply(ftpClient);
            int replyCode = ftpClient.getReplyCode();
            // A 2xx reply is required after connecting; any other code ends the attempt with a
            // null result before login.
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                LOGGER.debug("Operation failed. Server reply code: " + replyCode);
                return null;
            }
            boolean success = ftpClient.login(username, password);
            showFtpServerReply(ftpClient);
            // Passive mode makes the client open the data connections, and it must be set before
            // any transfer on this session.
            ftpClient.enterLocalPassiveMode();
            if (!success) {
                LOGGER.debug("Could not login to the server");
                return null;
            } else {
                LOGGER.debug("~FTP CLIENT LOGGED IN~");
            }
        } catch (IOException ex) {
            LOGGER.debug("Oops! Something wrong happened");
        } catch (Exception e) {
            LOGGER.debug("FTP Client connecting error");
        }
        // The caller owns the returned session and must pass it to disconnectFtpClient when done.
        return ftpClient;
    }

    @Override
    public void showFtpServerReply(FTPClient ftpClient) {
        // getReplyStrings can be null before any exchange, hence the null check before logging
        // each reply line.
        String[] replies = ftpClient.getReplyStrings();
        if (replies != null && replies.length > 0) {
            for (String aReply : replies) {
                LOGGER.debug("SERVER: " + aReply);
            }
        }
    }

    @Override
    public boolean setWorkingPath(FTPClient ftpClient, String workingDir) throws IOException {
        // Returns false when the directory does not exist, which the upload methods use as the
        // signal to create it.
        return ftpClient.changeWorkingDirectory(workingDir);
    }

    @Override
    public boolean addFileOnFTP(FTPClient ftpClient, UUID mediaId, InputStream inputStream, String extension, String workingDir, MediaTypes mediaTypes) throws IOException {
        LOGGER.debug("SET WORKING DIR " + workingDir);
        boolean success = setWorkingPath(ftpClient, workingDir);
        if (!success) {
            // Creates every missing level of the path, then changes into the now existing
            // directory.
            createParentFolder(ftpClient, workingDir);
            setWorkingPath(ftpClient, workingDir);
        }
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        LOGGER.debug("Start uploading first file");
        // The name is a plain concatenation, so the extension must carry its own dot: id X with
        // ".png" is stored as "X.png" in the current directory.
        boolean done = ftpClient.storeFile(mediaId + extension, inputStream);
        // The stream is closed here whether or not the store succeeded, so callers must not reuse
        // it.
        inputStream.close();
        if (done) {
            LOGGER.debug("The file is uploaded successfully.");
        }
        showFtpServerReply(ftpClient);
        return done;
    }

    @Override
    public boolean addFileOnFTP(FTPClient ftpClient, String fileName, InputStream inputStream, String extension, String workingDir, MediaTypes mediaTypes) throws IOException {
        LOGGER.debug("SET WORKING DIR " + workingDir);
        boolean success = setWorkingPath(ftpClient, workingDir);
        if (!success) {
            createParentFolder(ftpClient, workingDir);
            setWorkingPath(ftpClient, workingDir);
        }
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        LOGGER.debug("Start uploading first file");
        // Same as the id overload, but the name is given directly: "report" with ".pdf" becomes
        // "report.pdf".
        boolean done = ftpClient.storeFile(fileName + extension, inputStream);
        inputStream.close();
        if (done) {
            LOGGER.debug("The file is uploaded successfully.");
        }

        showFtpServerReply(ftpClient);
        return done;
    }

    @Override
    public boolean deleteFileOnFTP(FTPClient ftpClient, String filePath) throws IOException {
        // A relative filePath resolves against the session's current working directory.
        boolean deleted = ftpClient.deleteFile(filePath);
        if (deleted) {
            LOGGER.debug("The file was deleted successfully.");
        } else {
            LOGGER.debug("Could not delete the file.");
        }
        return deleted;
    }

    @Override
    public boolean deleteDirectoryOnFTP(String dirPath) throws IOException {
        // Each call, including each recursive call for a subdirectory, opens and closes its own
        // session.
        FTPClient ftpClient = connectFtpClient();
        FTPFile[] files = ftpClient.listFiles(dirPath);
        if (files.length > 0) {
            for (FTPFile ftpFile : files) {
                // Skips the "." and ".." entries that some servers list, since recursing into them
                // would revisit this directory or its parent.
                if (!ftpFile.getName().equals(".") && !ftpFile.getName().equals("..")) {
                    if (ftpFile.isDirectory()) {
                        // Children are removed depth first because servers commonly refuse to
                        // remove a directory that is not empty.
                        deleteDirectoryOnFTP(dirPath + "/" + ftpFile.getName());
                    } else {
                        String deleteFilePath = dirPath + "/" + ftpFile.getName();
                        ftpClient.deleteFile(deleteFilePath);
                    }
                }
            }
        }

        LOGGER.debug("REMOVE DIRECTORY : " + dirPath);
        boolean deleted = ftpClient.removeDirectory(dirPath);
        if (deleted)
            LOGGER.debug("The DIRECTORY was deleted successfully.");
        else
            LOGGER.debug("Could not remove the DIRECTORY.");
        disconnectFtpClient(ftpClient);
        return deleted;
    }

    @Override
    public void createParentFolder(FTPClient ftpClient, String workingDir) throws IOException {
        String foldersPath = "";
        // Builds rooted prefixes one level at a time: "media/img" yields "/media" then
        // "/media/img", so the current directory does not affect where folders are made.
        for (String path : workingDir.split("/")) {
            foldersPath = new StringBuilder(foldersPath).append("/" + path).toString();
            // Levels that already exist are entered and left alone; only missing ones are created.
            boolean success = setWorkingPath(ftpClient, foldersPath);
            if (!success) {
                boolean folderCreated = ftpClient.makeDirectory(foldersPath);
                showFtpServerReply(ftpClient);

                // Add index.html file in folder
                InputStream targetStream = getClass().getResourceAsStream("/ftp-index/index.html");
                // This call changes the working directory to the new folder, which does not
                // disturb the loop because each next prefix is an absolute path.
                addIndexFile(ftpClient, targetStream, foldersPath);
                if (folderCreated) {
                    LOGGER.debug("Successfully created directory: " + foldersPath);
                } else {
                    LOGGER.debug("Failed to create directory. See server's reply.");
                }
            }
        }
    }

    @Override
    public void disconnectFtpClient(FTPClient ftpClient) throws IOException {
        // Logout sends QUIT over the control connection before the socket is closed.
        ftpClient.logout();
        ftpClient.disconnect();
        LOGGER.debug("~FTP CLIENT LOGGED OUT~");
    }

    @Override
    public void deleteMedia(UUID mediaId) {
        // Removes only the database record; any file on the FTP server stays.
        mediaRepository.deleteById(mediaId);
    }

    @Override
    public void copyFileOnFTP(UUID mediaId, String fromPath, String extension, String workingDir, MediaTypes mediaTypes) throws IOException {

        // Two sessions are needed because one control connection carries one data transfer at a
        // time, and here a download feeds an upload.
        FTPClient ftpClient = connectFtpClient();
        FTPClient fromFtpClient = connectFtpClient();
        LOGGER.debug("SET WORKING DIR " + workingDir);

        boolean success = setWorkingPath(ftpClient, workingDir);
        if (!success) {
            createParentFolder(ftpClient, workingDir);
            setWorkingPath(ftpClient, workingDir);
        }
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
        fromFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
        fromFtpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

        LOGGER.debug("Start uploading first file");
        InputStream is = fromFtpClient.retrieveFileStream(fromPath);
        System.out.println(fromPath);
        // A null stream means the server refused the retrieval; both sessions are closed before
        // the exception is thrown.
        if (is == null) {
            disconnectFtpClient(ftpClient);
            disconnectFtpClient(fromFtpClient);
            throw new IOException("Could not retrieve file: " + fromPath);
        }
        // The download stream from the source session is read directly by the store on the target
        // session, so the file is not written locally.
        boolean done = ftpClient.storeFile(mediaId + extension, is);
        is.close();
        if (done) {
            LOGGER.debug("The file is uploaded successfully.");
        }

        showFtpServerReply(ftpClient);
        disconnectFtpClient(ftpClient);
        disconnectFtpClient(fromFtpClient);
    }

    @Override
    public boolean checkFileOnFTPServer(String filePath) throws IOException {
        // Starts as true and is set to false only when the download cannot be started.
        boolean isUploaded = true;
        FTPClient ftpClient = connectFtpClient();
        // Existence is tested by starting a download rather than by listing the directory.
        InputStream inputStream = ftpClient.retrieveFileStream(filePath);
        if (inputStream == null) {
            LOGGER.error("ERROR CHECK INPUT STREAM OF FILE");
            isUploaded = false;
        } else {
            inputStream.close();
            // After closing a stream from retrieveFileStream, the transfer-complete reply must be
            // read before the session can take further commands such as logout.
            ftpClient.completePendingCommand();
        }
        disconnectFtpClient(ftpClient);
        return isUploaded;
    }

    @Override
    public boolean deleteFileOnFTP(String filePath) throws IOException {
        // Opens its own session, so a relative path resolves against the login directory.
        FTPClient ftpClient = connectFtpClient();
        boolean deleted = ftpClient.deleteFile(filePath);
        if (deleted) {
            LOGGER.debug("The file was deleted successfully.");
        } else {
            LOGGER.debug("Could not delete the file.");
        }
        disconnectFtpClient(ftpClient);
        return deleted;
    }
}
