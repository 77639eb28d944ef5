/*
 * Defines the operations behind the /self endpoints, from uploading a package and creating its
 * container to returning the log and fingerprint files as HTTP responses.
 */
package com.mitedor.self.service;

import com.mitedor.self.domain.request.SelfRequestVO;

import java.io.File;
import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ResponseEntity;

public interface SelfResultService {

    void upload(File file) throws IOException;

    void createContainer(SelfRequestVO selfRequestVO) throws Exception;

    void testDecompress();

    ResponseEntity<FileSystemResource> getLogFile();

    ResponseEntity<byte[]> callFingerprintFile() throws IOException;
}
