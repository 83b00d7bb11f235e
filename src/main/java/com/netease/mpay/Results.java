/*
 * Mutable result holder whose setters return this, so a new Result can be filled and returned in
 * one expression. failWithMessage leaves code at 0 and succeed leaves message null, unless they
 * were set earlier on the same object.
 */
package com.netease.mpay;

public class Results {
    public static final class Result<T> {
        public boolean success = false;
        public T data = null;
        public int code = 0;
        public String message = null;

        public Result<T> failWithCode(int code, String message) {
            this.success = false;
            this.code = code;
            this.message = message;
            return this;
        }

        public Result<T> succeed(T data) {
            this.success = true;
            this.data = data;
            return this;
        }

        public Result<T> failWithMessage(String message) {
            this.success = false;
            this.message = message;
            return this;
        }
    }
}
