package com.mitedor.self.service;

import com.mitedor.self.domain.request.SelfRequestVO;

import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface SelfResultService {

    void upload(MultipartFile file) throws IOException;

    void createContainer(SelfRequestVO selfRequestVO) throws Exception;

    void testDecompress();

    ResponseEntity<FileSystemResource> getLogFile();

    ResponseEntity<byte[]> callFingerprintFile() throws IOException;
}
