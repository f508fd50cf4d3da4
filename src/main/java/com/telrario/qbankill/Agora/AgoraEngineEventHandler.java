/*
 * Forwards Agora voice engine callbacks to an external interface on the launcher of
 * AppConst.MAIN_ACTIVITY. Most callbacks put their arguments into a JSONObject, turn it into a
 * string, and pass that string with an event name to callExternalInterface. The event name comes
 * from AppConst.roomType at the moment each event arrives. "MusicRoom", "Wolfwords" and
 * "WolfScript" add the prefixes music_, wolfwords_ and wolfscript_, and any other value, null
 * included, uses the bare name. The join and rejoin callbacks also set the shared flag
 * AppConst.mCallEnd back to false. The audio mixing callback reports only in music rooms, with its
 * own event names and a plain number as the payload.
 */
package com.telrario.qbankill.Agora;

import com.telrario.qbankill.AppConst;

import io.agora.rtc.IRtcEngineEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no state of its own: the static handler below is one instance shared by every user of the
 * class. Every callback reads AppConst.MAIN_ACTIVITY without a null check, so it must be set
 * before engine events arrive, or the callback throws a NullPointerException.
 */
public class AgoraEngineEventHandler {
    //声网回调
    public final static IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        // Reports a remote user leaving. With uid 1234 and reason 0 the payload holds "uid" 1234
        // and "reason" 0.
        @Override
        //远端用户或主播退出当前频道回调
        public void onUserOffline(int uid, int reason) {
            JSONObject category = new JSONObject();
            // A JSONException is swallowed here and in every callback below. The object keeps
            // whatever keys were put before the failure, and the event is still sent, so the
            // receiver can get fewer keys than expected.
            try {
                category.put("uid", uid);
                category.put("reason", reason);
            } catch (JSONException e) {
            }
            // Calling equals on the constant keeps a null roomType from throwing, and null falls
            // through to the unprefixed event. The same four-way choice is repeated in each
            // callback, so a new room type needs a branch in every one.
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_user_offline_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_user_offline_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_user_offline_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("user_offline_event", category.toString());
            }
        }

        // Works like onUserOffline for joins, but the payload carries "elapsed" instead of
        // "reason", and the base implementation is called first.
        @Override
        //远端用户或主播加入当前频道回调：uid
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            JSONObject category = new JSONObject();
            try {
                category.put("uid", uid);
                category.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_user_joined_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_user_joined_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_user_joined_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("user_joined_event", category.toString());
            }
        }

        @Override
        //远端音频状态回调：uid，state,reason,elapsed
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            // All four ints go through as given, with no mapping to names. With uid 7, state 2,
            // reason 6 and elapsed 900 the payload holds those four values. If roomType is not one
            // of the three listed types, it goes out as remote_audio_state_changed_event.
            JSONObject category = new JSONObject();
            try {
                category.put("uid", uid);
                category.put("state", state);
                category.put("reason", reason);
                category.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_remote_audio_state_changed_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_remote_audio_state_changed_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_remote_audio_state_changed_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("remote_audio_state_changed_event", category.toString());
            }
        }

        @Override
        //加入频道成功回调：channel，uid，elapsed
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            // Clears the shared call-ended flag before the join event is forwarded, so other code
            // reading AppConst.mCallEnd sees false from this point on.
            AppConst.mCallEnd = false;
            JSONObject category = new JSONObject();
            try {
                category.put("channel", channel);
                category.put("uid", uid);
                category.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_join_channel_success_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_join_channel_success_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_join_channel_success_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("join_channel_success_event", category.toString());
            }
        }

        @Override
        //离开频道回调：stats
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            JSONObject category = new JSONObject();
            try {
                // The RtcStats object is put whole, not split into fields. What the receiver sees
                // under "stats" depends on how JSONObject renders that type when turned into a
                // string.
                category.put("stats", stats);
            } catch (JSONException e) {
            }

            // The event names for leaving end in _leave_channel_success_event, matching the join
            // events' suffix.
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_leave_channel_success_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_leave_channel_success_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_leave_channel_success_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("leave_channel_success_event", category.toString());
            }
        }


        @Override
        //音量提示回调：speakers，totalVolume
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);
            JSONObject category = new JSONObject();
            try {
                //只在第一个说话者为本地用户（uid 为 0）时上报
                if (speakers != null && speakers.length > 0 && speakers[0].uid == 0) {
                    // The "speakers" key holds the first speaker's uid, not a list, so it is
                    // always 0 when present. With speakers [uid 0, uid 55] and totalVolume 120 the
                    // payload holds "speakers" 0 and "totalVolume" 120.
                    category.put("speakers", speakers[0].uid);
                    category.put("totalVolume", totalVolume);
                }
            } catch (JSONException e) {
            }
            // Sent on every volume callback, even when the check above failed. That happens when
            // the array is null or empty, or when the first uid is not 0, and the object then
            // stays empty and goes out as "{}". The receiver must accept that case.
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_audio_volume_indication_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_audio_volume_indication_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_audio_volume_indication_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("audio_volume_indication_event", category.toString());
            }
        }

        @Override
        //Token 即将过期回调：token
        public void onTokenPrivilegeWillExpire(String token) {
            JSONObject category = new JSONObject();
            try {
                // The payload carries the token string itself, so the forwarded event text
                // contains the current token.
                category.put("token", token);
            } catch (JSONException e) {
            }
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_token_privilege_will_expire_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_token_privilege_will_expire_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_token_privilege_will_expire_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("token_privilege_will_expire_event", category.toString());
            }
        }

        @Override
        //重新加入频道成功回调：channel，uid，elapsed
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            // Like onJoinChannelSuccess, this resets AppConst.mCallEnd to false before forwarding,
            // but it does not call the base implementation first.
            AppConst.mCallEnd = false;
            JSONObject category = new JSONObject();
            try {
                category.put("channel", channel);
                category.put("uid", uid);
                category.put("elapsed", elapsed);
            } catch (JSONException e) {
            }
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_rejoin_channel_success_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_rejoin_channel_success_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_rejoin_channel_success_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("rejoin_channel_success_event", category.toString());
            }
        }

        @Override
        //网络连接状态发生改变：state，reason
        public void onConnectionStateChanged(int state, int reason) {
            JSONObject category = new JSONObject();
            try {
                // State and reason are passed on as raw engine codes, and the receiver interprets
                // them.
                category.put("state", state);
                category.put("reason", reason);
            } catch (JSONException e) {
            }
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_connection_state_changed_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_connection_state_changed_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_connection_state_changed_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("connection_state_changed_event", category.toString());
            }
        }


        @Override
        //SDK运行时错误：错误码,errorCode
        public void onError(int err) {
            JSONObject category = new JSONObject();
            try {
                // The code goes under the key "error", and the event names use agora_error_event
                // rather than a bare error_event.
                category.put("error", err);
            } catch (JSONException e) {
            }
            if ("MusicRoom".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("music_agora_error_event", category.toString());
            } else if ("Wolfwords".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfwords_agora_error_event", category.toString());
            } else if ("WolfScript".equals(AppConst.roomType)) {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("wolfscript_agora_error_event", category.toString());
            } else {
                AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("agora_error_event", category.toString());
            }
        }

        @Override
        //本地背景音乐混音状态改变回调：state，reason
        //仅音乐房间处理：reason 非 0 时上报错误，否则上报播放状态
        public void onAudioMixingStateChanged(int state, int reason) {
            // In any other room type, including a null roomType, this callback sends nothing.
            if ("MusicRoom".equals(AppConst.roomType)) {
                // A nonzero reason is sent as playSongError and the state is dropped. Only reason
                // 0 lets the state through as playSongState. The payload is the bare number as a
                // string, not JSON, so reason 3 sends "3" and state 1 with reason 0 sends "1".
                if (reason != 0) {
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongError", "" + reason);
                } else {
                    AppConst.MAIN_ACTIVITY.getLauncher().callExternalInterface("playSongState", "" + state);
                }
            }
        }

    };

}
