/*
 * Declares media operations: storing and fetching Media records, and FTP work on one server
 * (opening and closing a logged-in client, changing and creating directories, and uploading,
 * copying, checking and deleting files and directories). Methods that take an FTPClient use a
 * session the caller opens and later closes. Methods that take only a path open and close their
 * own session.
 */
package com.ralvetro.qacoverage.service.media;

import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.net.ftp.FTPClient;

public interface MediaService {
    Media getById(UUID id);
    Media createMedia(String fileCode, String fileExtension, MediaTypes mediaTypes, long size);
    FTPClient connectFtpClient();
    void showFtpServerReply(FTPClient ftpClient);
    boolean setWorkingPath(FTPClient ftpClient, String workingDir) throws IOException;
    void disconnectFtpClient(FTPClient ftpClient) throws IOException;
    void deleteMedia(UUID mediaId);
    /**
     * The two addFileOnFTP overloads differ only in the stored name, which is a media id or a
     * plain name, each followed by the extension.
     */
    boolean addFileOnFTP(FTPClient ftpClient, UUID mediaId, InputStream file, String fileExtension, String workingdir,MediaTypes mediaTypes) throws IOException;
    boolean deleteFileOnFTP(FTPClient ftpClient, String filePath) throws IOException;
    void createParentFolder(FTPClient ftpClient, String workingDir) throws IOException;
    void copyFileOnFTP(UUID mediaId, String fromPath, String fileExtension, String workingdir,MediaTypes mediaTypes) throws IOException;
    boolean checkFileOnFTPServer(String filepath) throws IOException;
    boolean deleteDirectoryOnFTP(String dirPath) throws IOException;
    boolean deleteFileOnFTP(String filePath) throws IOException;
    boolean addFileOnFTP(FTPClient ftpClient, String newFile, InputStream file, String fileExtension, String workingdir,MediaTypes mediaTypes) throws IOException;
}
