/*
 * Supplies the headless JS task name that PushHeadless runs for background messages.
 */
package com.quadevia.push;

public class CloudMessagingHeadless extends PushHeadless {

    protected String getTaskName(){
        return "CloudMessagingHeadlessTask";
    }

}
