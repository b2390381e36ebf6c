package com.galtaren.spaces.notification;

import java.nio.ByteBuffer;

//Interface defining operations on consumer i.e. known as notification
public interface Receiver{

  //Bring it back to the ready state
    void recoverUnacknowledgedMessages();
    //Not used any longer
    void close();
    //check for enabled flag
    boolean isEnabled();
    //receive messages
    ByteBuffer receive();
}
