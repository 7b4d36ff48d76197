package com.renlelix.taxximodriverv2.model.dto;

import com.renlelix.taxximodriverv2.enums.ErrorMessageEnum;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import java.util.List;

/**
 * Data Transfer Object - for sending message and data between backend and frontend.
 *
 * @param <T> - can be type of DTO/Entity/List of Entity ect.
 */
@Data
@AllArgsConstructor
public class MessageAwareSimpleResult<T> {
    /**
     * Result status, OK by default.
     */
    private Status status = Status.OK;

    /**
     * Use that field mostly for error messages but depends on situation of rest call.
     */
    private String message;

    /**
     * Use that if there are multiple errors to display on frontend side.
     */
    private List<ErrorMessageEnum> messageList;

    /**
     * Data what is needed on frontend side.
     * If there is no data needed for client side, then just leave this field empty/not set it.
     */
    private T data;

    /**
     * Gives an empty result whose status is OK, matching the field default.
     */
    public MessageAwareSimpleResult() {
        this.status = Status.OK;
    }

    /**
     * Builder fields start as null, so a result built without calling status() has a null status,
     * not OK: the all-args constructor overwrites the field default.
     */
    public static <T> MessageAwareSimpleResultBuilder<T> builder() {
        return new MessageAwareSimpleResultBuilder<T>();
    }

    public enum Status {
        OK,
        FAILED
    }

    @Data
    public static class Message {

        /**
         * Message - if there are not multiple errors, then just this message will be displayed at frontend side.
         */
        @Getter
        private String message;

        /**
         * Being declared, this is the only constructor: Lombok adds no no-arg one here.
         */
        public Message(String message) {
            this.message = message;
        }
    }

    public static class MessageAwareSimpleResultBuilder<T> {
        private Status status;
        private String message;
        private List<ErrorMessageEnum> messageList;
        private T data;

        MessageAwareSimpleResultBuilder() {
        }

        public MessageAwareSimpleResultBuilder<T> status(Status status) {
            this.status = status;
            return this;
        }

        public MessageAwareSimpleResultBuilder<T> message(String message) {
            this.message = message;
            return this;
        }

        /**
         * The list is stored as passed, not copied, so later changes to it show in the built
         * result.
         */
        public MessageAwareSimpleResultBuilder<T> messageList(List<ErrorMessageEnum> messageList) {
            this.messageList = messageList;
            return this;
        }

        public MessageAwareSimpleResultBuilder<T> data(T data) {
            this.data = data;
            return this;
        }

        public MessageAwareSimpleResult<T> build() {
            return new MessageAwareSimpleResult<T>(status, message, messageList, data);
        }

        @Override
        public String toString() {
            return "MessageAwareSimpleResult.MessageAwareSimpleResultBuilder(status=" + status + ", message=" + message + ", messageList=" + messageList + ", data=" + data + ")";
        }
    }
}
