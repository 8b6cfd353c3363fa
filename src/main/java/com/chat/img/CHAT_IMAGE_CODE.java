package com.chat.img;

/**
 * Request codes of the chat image picker. One activity forwards every result, so they follow
 * PickPhotosController's 100002/100003 and stay apart from GooglePlayGamesManager's 9002/9003.
 */
public enum CHAT_IMAGE_CODE
{
    OPEN_ALBUM_PICK_PICTURE(100000),
    WRITE_EXTERNAL_STORAGE_REQUEST(100001);

    private final int code;

    CHAT_IMAGE_CODE(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
