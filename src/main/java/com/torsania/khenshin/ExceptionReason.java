/*
 * Value object describing an exception by code, message and stacktrace, filled through its nested
 * Builder.
 */
package com.torsania.khenshin;

public class ExceptionReason {
    public String code;
    public String message;
    public String stacktrace;

    public static class Builder {
        /**
         * Fields default to empty strings, so build yields non-null values unless a setter was
         * given null.
         */
        private String code = "";
        private String message = "";
        private String stacktrace = "";

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setStacktrace(String stacktrace) {
            this.stacktrace = stacktrace;
            return this;
        }

        public ExceptionReason build() {
            // Each build copies the current values into a new ExceptionReason, so one Builder can
            // produce several independent objects.
            ExceptionReason exceptionReason = new ExceptionReason();
            exceptionReason.code = this.code;
            exceptionReason.message = this.message;
            exceptionReason.stacktrace = this.stacktrace;
            return exceptionReason;
        }

    }

}
