/*
 * Exposes the self-test HTTP endpoints under /self, each passing its request on to
 * SelfResultService or ExecDockerTask. cycleTest needs a container id already stored in
 * DataManager, and otherwise only sends a socket message. Because ExecDockerTask.cycleTest is
 * asynchronous, that endpoint responds before any round runs, and progress arrives over the
 * WebSocket. The upload endpoint converts the multipart file to a File before handing it to the
 * service.
 */
package com.mitedor.self.rest;

import com.mitedor.self.domain.request.SelfRequestVO;
import com.mitedor.self.service.SelfResultService;
import com.mitedor.self.service.impl.ExecDockerTask;
import com.mitedor.self.util.FileUtil;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/self")
public class SelfResultController {


    @Autowired
    private SelfResultService selfResultService;
    @Autowired
    private ExecDockerTask execDockerTask;

    @GetMapping("/test")
    public String test(Model model){
        SelfRequestVO vo = new SelfRequestVO();
        model.addAttribute("vo",vo);
        return "test";
    }

    @PostMapping("/startSelfTest")
    @ResponseBody
    public void startSelfTest(@Validated SelfRequestVO vo) throws Exception {
        selfResultService.createContainer(vo);
    }

    @PostMapping("/upload")
    @ResponseBody
    public void upload(@RequestParam("file") MultipartFile file) throws IOException {
        selfResultService.upload(FileUtil.convertMultipartFileToFile(file));
    }


    @GetMapping("/testDecompress")
    @ResponseBody
    public void testDecompress(){
        selfResultService.testDecompress();
    }


    /**
     * 进行功能测试
     * @param cycle 执行轮数
     */
    @GetMapping("/cycleTest")
    @ResponseBody
    public void cycleTest(@RequestParam("cycle") String cycle){
        execDockerTask.cycleTest(cycle);
    }

    /**
     * 下载日志文件
     */
    @GetMapping("/getLogFile")
    @ResponseBody
    public ResponseEntity<FileSystemResource> getLogFile(){
        return selfResultService.getLogFile();
    }

    /**
     * 获取加密后的公钥名md5文件
     */
    @GetMapping("/callFingerprintFile")
    @ResponseBody
    public ResponseEntity<byte[]> callFingerprintFile() throws IOException {
        return selfResultService.callFingerprintFile();
    }
}
