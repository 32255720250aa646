// Stand-in for the Hyphenate IM SDK's com.hyphenate.chat.EMMessageBody, the base of the message
// bodies.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
