/*
 * ExceptionCallback that only logs the exception's message and stack trace at error level; the
 * entity argument is not used.
 */
package com.galtaren.spaces;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

public class DefaultExceptionCallback implements ExceptionCallback {

    private static Log logger = LogFactory.getLog(DefaultExceptionCallback.class);

    public void handleException(SpaceEntity entity, Exception e) {
        logger.error(e.getMessage(), e);
    }
}
