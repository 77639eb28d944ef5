/*
 * Carries the image name and package path of a self-test request; Bean Validation rejects either
 * one when it is null, empty or only whitespace.
 */
package com.mitedor.self.domain.request;

import jakarta.validation.constraints.NotBlank;

/**
 * @description: 自测请求参数
 */
public class SelfRequestVO {

    @NotBlank
    private String imageName; //镜像名称

    @NotBlank
    private String imagePath; //程序包路径

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
