/*
 * Sends queued emails in a background loop while the service runs. onStartCommand starts a worker
 * thread that calls sendPendingEmails, sleeps ten minutes and repeats until onDestroy clears
 * running. sendPendingEmails takes the pending messages from EmailRepository and passes each one
 * to sendEmail, which deletes a message only after the mail client reports success. A static
 * sending flag keeps two passes from overlapping.
 */
package com.obrolio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import logging.Logger;


import java.util.HashSet;

import org.json.JSONObject;

import app.backup.EmailMessage;
import app.backup.EmailRepository;

public class EmailService extends Service {

    private static final String TAG = EmailService.class.getSimpleName();

    private static volatile boolean sending = false;

    private Thread worker = null;
    private volatile boolean running = false;

    /**
     * Synchronized test-and-set on the static flag. Of two overlapping calls only one proceeds,
     * and the other skips the pass.
     */
    private static synchronized boolean tryStartSending() {
        if (sending) {
            return false;
        }
        sending = true;
        return true;
    }

    private void sendPendingEmails() {
        if (tryStartSending()) {
            Logger.log(Logger.LogCategory.SERVICE, TAG, "Email sending START");
            HashSet<EmailMessage> emails = EmailRepository.getPendingEmails();
            if (emails!=null && emails.size()!=0) {
                for (EmailMessage message : emails) {
                    sendEmail(message);
                }
                Logger.log(Logger.LogCategory.SERVICE, TAG, "Email sending STOP");
                // Both branches clear the flag, so a null or empty pending set still frees it for
                // the next pass.
                sending = false;
            } else {
                Logger.log(Logger.LogCategory.SERVICE, TAG, "Email sending STOP, no emails");
                sending = false;
            }
        }
    }


    public static boolean sendEmail(EmailMessage message){
        try {
            EmailClient mailer = new EmailClient();
            JSONObject result = mailer.send(message);
            if(null != result) {
                // Only a result whose "type" equals "success" counts. A missing key or any other
                // value keeps the message queued and stores the response under the message id.
                boolean success = result.has("type") && result.get("type").equals("success");
                if(success){
                    Logger.log(Logger.LogCategory.SERVICE, TAG, "Email sending - MAIL SENT! TO: " + message.getTo() + ", SUBJECT: " + message.getSubject() + ", RESPONSE: " + result.toString());
                    EmailRepository.removeEmail(message);
                    return true;
                }else{
                    EmailRepository.saveResponse("" + message.getId(), result.toString());
                    Logger.log(Logger.LogCategory.SERVICE, TAG, "Email sending - MAIL NOT SENT! TO: " + message.getTo() + ", SUBJECT: " + message.getSubject() + ", RESPONSE: " + result.toString());
                }
            } else {
                Logger.log(Logger.LogCategory.SERVICE, TAG, "Email sending - MAIL NOT SENT! TO: " + message.getTo() + ", SUBJECT: " + message.getSubject() + ", RESPONSE: NULL!");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Email sending - MAIL NOT SENT! TO: " + message.getTo() + ", SUBJECT: " + message.getSubject());
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onDestroy() {
        Logger.log(Logger.LogCategory.SERVICE, TAG, "Service stopped!");
        running = false;
        try {
            if (worker!=null) {
                worker.interrupt();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Clears the flag so a later service start can send again even if a pass was cut off.
        sending = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(Logger.LogCategory.SERVICE, TAG, "Service started!");
        running = true;
        // A second start while the worker is alive only interrupts it. The sleep ends early and
        // running is still true, so the loop calls sendPendingEmails at once instead of waiting
        // out the ten minutes.
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
            return START_NOT_STICKY;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
            while(true){
                sendPendingEmails();
                try {
                    Thread.sleep(10 * 60 * 1000); //10min
                } catch (InterruptedException e) {
                    Logger.log(Logger.LogCategory.SERVICE, TAG, "Service interrupted");
                }
                // Checked only after each sleep. After onDestroy, the interrupt wakes the thread,
                // which then leaves the loop and calls stopSelf.
                if (!running ) {
                    break;
                }
            }
            stopSelf();
            }
        });
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

}
