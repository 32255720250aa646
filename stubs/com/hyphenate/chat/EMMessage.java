// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMMessage. A message keeps the id its
// sender made on both sides; it travels to the IM relay of the backend stand-in as JSON (toJson /
// fromJson), with image and voice files inside it.
package com.hyphenate.chat;

import android.util.Base64;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.PathUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    private String msgId;
    private final Type type;
    private final Direct direct;
    private volatile Status status = Status.CREATE;
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    private long msgTime;
    private EMMessageBody body;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    volatile boolean unread;
    private volatile EMCallBack statusCallback;

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.msgId = UUID.randomUUID().toString();
        message.from = EMClient.getInstance().getCurrentUser();
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        EMMessage message = createSendMessage(Type.TXT);
        message.addBody(new EMTextMessageBody(content));
        message.setTo(username);
        return message;
    }

    /** Returns null when the file does not exist. */
    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String username) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        // sendOriginalImage is ignored in this stub, so the file always goes out unchanged; the
        // SDK sends a compressed copy of the image unless that flag is true.
        EMMessage message = createSendMessage(Type.IMAGE);
        message.addBody(new EMImageMessageBody(file));
        message.setTo(username);
        return message;
    }

    /** Returns null when the file does not exist. */
    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String username) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        EMMessage message = createSendMessage(Type.VOICE);
        message.addBody(new EMVoiceMessageBody(file, timeLength));
        message.setTo(username);
        return message;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    /** Told on the send thread when a send ends: onSuccess, or onError when it failed. */
    public void setMessageStatusCallback(EMCallBack callback) {
        this.statusCallback = callback;
    }

    void notifyStatus() {
        EMCallBack callback = statusCallback;
        if (callback == null) {
            return;
        }
        // Only the end of a send reaches the callback; onProgress is never called in this stub,
        // unlike the SDK, which reports progress while it uploads an attachment.
        if (status == Status.SUCCESS) {
            callback.onSuccess();
        } else if (status == Status.FAIL) {
            // The error code is always 1 with the same text in this stub, whereas the SDK passes
            // the code and description of the actual failure.
            callback.onError(1, "send failed");
        }
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** The receiver of the message, the same as setTo. */
    public void setReceipt(String username) {
        this.to = username;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public synchronized void setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized void setAttribute(String attribute, JSONObject value) {
        attributes.put(attribute, value);
    }

    /** The attribute's text (JSON text for an object attribute), or defaultValue when absent. */
    public synchronized String getStringAttribute(String attribute, String defaultValue) {
        Object value = attributes.get(attribute);
        if (value == null) {
            return defaultValue;
        }
        return value.toString();
    }

    /** The attribute as a JSON object; a string attribute is parsed. */
    public synchronized JSONObject getJSONObjectAttribute(String attribute) throws HyphenateException {
        Object value = attributes.get(attribute);
        if (value == null) {
            throw new HyphenateException("attribute " + attribute + " not found");
        }
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            throw new HyphenateException("attribute " + attribute + " is not a JSON object");
        }
    }

    @Override
    public String toString() {
        return "msg{id:" + msgId + ", from:" + from + ", to:" + to + ", " + chatType + ", " + direct + ", "
                + status + ", body:" + body + "}";
    }

    /** The relay's message JSON; image and voice files are sent as base64 data. */
    synchronized JSONObject toJson() throws JSONException, IOException {
        JSONObject json = new JSONObject();
        json.put("id", msgId);
        json.put("from", from);
        json.put("to", to);
        json.put("chatType", chatType.name());
        json.put("type", type.name());
        json.put("time", msgTime);
        JSONObject jsonAttributes = new JSONObject();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            jsonAttributes.put(entry.getKey(), entry.getValue());
        }
        json.put("attributes", jsonAttributes);
        JSONObject jsonBody = new JSONObject();
        if (body instanceof EMTextMessageBody) {
            jsonBody.put("message", ((EMTextMessageBody) body).getMessage());
        } else if (body instanceof EMCmdMessageBody) {
            jsonBody.put("action", ((EMCmdMessageBody) body).action());
        } else if (body instanceof EMImageMessageBody) {
            putFile(jsonBody, new File(((EMImageMessageBody) body).getLocalUrl()));
        } else if (body instanceof EMVoiceMessageBody) {
            putFile(jsonBody, new File(((EMVoiceMessageBody) body).getLocalUrl()));
            jsonBody.put("length", ((EMVoiceMessageBody) body).getLength());
        }
        json.put("body", jsonBody);
        return json;
    }

    private static void putFile(JSONObject jsonBody, File file) throws JSONException, IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            jsonBody.put("fileName", file.getName());
            jsonBody.put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } finally {
            in.close();
        }
    }

    /**
     * A received message from the relay's JSON: unread, with status SUCCESS. Image and voice data
     * are written to PathUtil's folders as "id_fileName".
     */
    static EMMessage fromJson(JSONObject json) throws JSONException, IOException {
        EMMessage message = new EMMessage(Type.valueOf(json.getString("type")), Direct.RECEIVE);
        message.msgId = json.getString("id");
        message.from = json.optString("from", null);
        message.to = json.optString("to", null);
        message.chatType = ChatType.valueOf(json.optString("chatType", ChatType.Chat.name()));
        message.msgTime = json.optLong("time", System.currentTimeMillis());
        message.status = Status.SUCCESS;
        message.unread = true;

        JSONObject jsonAttributes = json.optJSONObject("attributes");
        if (jsonAttributes != null) {
            Iterator<String> keys = jsonAttributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonAttributes.get(key);
                message.attributes.put(key, value instanceof JSONObject ? value : value.toString());
            }
        }

        JSONObject jsonBody = json.optJSONObject("body");
        if (jsonBody == null) {
            jsonBody = new JSONObject();
        }
        switch (message.type) {
            case TXT:
                message.body = new EMTextMessageBody(jsonBody.optString("message", ""));
                break;
            case CMD:
                message.body = new EMCmdMessageBody(jsonBody.optString("action", ""));
                break;
            case IMAGE:
                message.body = new EMImageMessageBody(
                        writeFile(PathUtil.getInstance().getImagePath(), message.msgId, jsonBody));
                break;
            case VOICE:
                message.body = new EMVoiceMessageBody(
                        writeFile(PathUtil.getInstance().getVoicePath(), message.msgId, jsonBody),
                        jsonBody.optInt("length"));
                break;
            default:
                break;
        }
        return message;
    }

    private static File writeFile(File dir, String msgId, JSONObject jsonBody) throws IOException {
        dir.mkdirs();
        File file = new File(dir, msgId + "_" + jsonBody.optString("fileName", "file"));
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(Base64.decode(jsonBody.optString("data", ""), Base64.DEFAULT));
        } finally {
            out.close();
        }
        return file;
    }
}
