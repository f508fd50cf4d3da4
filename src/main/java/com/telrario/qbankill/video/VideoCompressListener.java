/*
 * Receives a compression job's progress, then its success result or failure message.
 */
package com.telrario.qbankill.video;

/**
 * 视频压缩结果接口
 */
public interface VideoCompressListener {
  void onProgress(int progress);

  void onSuccess(String drive, String path, long originSize);

  void onFail(String message);
}
