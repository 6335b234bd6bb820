package com.obvito.libwebeye;

/**
 * Video의 크기를 나타내기 위한 Object입니다.
 *
 */
public class ImageSize {
    /**
     * No validation is done here, and both fields default to 0.
     */
    public int width;
    public int height;
}
