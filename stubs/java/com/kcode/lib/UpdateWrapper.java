// A stand-in for the app-update service: it checks nothing.
package com.kcode.lib;

import android.content.Context;

public class UpdateWrapper {
    public void start() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTime(long time) {
            return this;
        }

        public Builder setNotificationIcon(int icon) {
            return this;
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Builder setIsShowToast(boolean show) {
            return this;
        }

        public UpdateWrapper build() {
            return new UpdateWrapper();
        }
    }
}
