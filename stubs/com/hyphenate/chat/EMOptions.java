// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMOptions. The app passes null; the
// stand-in has no options.
package com.hyphenate.chat;

public class EMOptions {
}
