package com.garnotor.runda;

import com.umeng.message.meizu.UmengMeizuPushReceiver;

/**
 * 自定义接收魅族平台消息的广播接收者
 */
public class MeizuReceiver extends UmengMeizuPushReceiver {
}
