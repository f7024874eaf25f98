/*
 * Contract for storing uploaded firmware bin files and returning them by name.
 */
package me.welvelor.service;

import java.io.File;

import org.springframework.web.multipart.MultipartFile;

public interface DownloadAndUploadService {
    boolean uploadBinFile(MultipartFile uploadfile);

    File downLoadBinFile(String fileName);


}
