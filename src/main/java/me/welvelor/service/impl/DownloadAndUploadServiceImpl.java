/*
 * Stores uploaded firmware .bin files in the local binFile folder and returns them by name,
 * rejecting any name that carries a directory part.
 */
package me.welvelor.service.impl;

import java.io.File;

import me.welvelor.service.DownloadAndUploadService;
import me.welvelor.utils.UploadAndDownloadFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DownloadAndUploadServiceImpl implements DownloadAndUploadService {
    private Log log = LogFactory.getLog(DownloadAndUploadServiceImpl.class);


    @Override
    public boolean uploadBinFile(MultipartFile multipartFile) {
        if (multipartFile.isEmpty()) {
            log.error("file is empty");
            return false;
        }
        String fileName = multipartFile.getOriginalFilename();
        // only plain file names, no directory parts
        if (fileName != null && !new File(fileName).getName().equals(fileName)) {
            log.error("the type of file is wrong !");
            return false;
        }
        // Names are split on dots and must have at least two parts ending in bin. Example:
        // fw.v2.bin gives [fw, v2, bin] and is accepted; a bare bin gives one part and is
        // rejected.
        String[] suffix = fileName.split("\\.");
        if (!suffix[suffix.length - 1].equals("bin") || suffix.length<=1) {
            log.error("the type of file is wrong !");
            return false;
        }
        try {
            // Size must be above 0 and under 10*1024*1024 = 10,485,760 bytes; any error while
            // saving also yields false.
            if(multipartFile.getSize()>0 && multipartFile.getSize() < 10*1024*1024){
                UploadAndDownloadFile.SaveFileFromInputStream(multipartFile.getInputStream(), "binFile/", fileName);
                log.info("UploadFile success ! Location: binFile//"+fileName);
                return true;
            }else{
                log.info("UploadFile failed !");
                return false;
            }
        } catch (Exception e) {
            log.info("UploadFile failed !");
            return false;
        }
    }

    @Override
    public File downLoadBinFile(String fileName) {
        // only plain file names, no directory parts
        if (fileName != null && !new File(fileName).getName().equals(fileName))
            return null;
        // The same plain-name check as upload keeps lookups inside binFile; a missing file gives
        // null.
        File file = new File("binFile//" + fileName);
        if (!file.exists())
            return null;
        else {
            return file;
        }
    }
}
