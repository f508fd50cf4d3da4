package com.telrario.qbankill;

/**
 * UploadActivity 更新完成后发给 MainActivity 的 EventBus 事件，内容为 JSON：preloadPath、gameUrl、updateFlg。
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
