/*
 * Holds one message's id, type, metadata object, success flag and source. A message can be built
 * empty or read from a parsed JsonObject. In either case, each field that is absent or JSON null
 * falls back to an empty string, an empty object or false.
 */
package com.ixravio.ion.webview;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * JSMessage is a model used for transferring information across the native and javascript bridge.
 */
public class JSMessage extends IonModel {
  private String messageId;
  private String messageType;
  private JsonObject metaData;
  private boolean success = false;
  private String source;

  /**
   * JSMessage constructor
   */
  public JSMessage() {
    // These defaults keep every getter non-null until a setter replaces a value.
    messageId = "";
    messageType = "";
    metaData = new JsonObject();
    source = "";
  }

  /**
   * JSMessage constructor
   *
   * @param json JsonObject
   */
  public JSMessage(JsonObject json) {
    final JsonElement sourceElement = json.get("source");
    final JsonElement messageTypeElement = json.get("messageType");
    final JsonElement metaDataElement = json.get("metaData");
    final JsonElement messageIdElement = json.get("messageId");
    final JsonElement successElement = json.get("success");

    // A missing key and an explicit JSON null are treated alike, and a number is read as text, so
    // a messageId of 42 becomes "42".
    messageId = (messageIdElement instanceof JsonNull || messageIdElement == null) ? "" : messageIdElement.getAsString();
    messageType = (messageTypeElement instanceof JsonNull || messageTypeElement == null) ? "" : messageTypeElement.getAsString();
    // A metaData that is present but not an object, such as a string, makes getAsJsonObject throw
    // instead of falling back.
    metaData = (metaDataElement instanceof JsonNull || metaDataElement == null) ? new JsonObject() : metaDataElement.getAsJsonObject();
    source = (sourceElement instanceof JsonNull || sourceElement == null) ? "" : sourceElement.getAsString();
    success = (successElement instanceof JsonNull || successElement == null) ? false : successElement.getAsBoolean();
  }

  public String getMessageId() {
    return messageId;
  }

  public String getMessageType() {
    return messageType;
  }

  public JsonObject getMetaData() {
    return metaData;
  }

  public String getSource() {
    return source;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }

  public void setMetaData(JsonObject metaData) {
    this.metaData = metaData;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }
}
