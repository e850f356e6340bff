/*
 * Builds and sends one SMTP mail with authentication. The static send(Mail) unpacks a Mail into
 * the private send, which creates an instance; its constructor puts the host into the properties
 * and builds a session, an empty MimeMessage and a MimeMultipart. The setters then fill the
 * subject, sender and recipients on the message and append an HTML body part and an optional file
 * part to the multipart, each returning false on failure. The boolean chain stops at the first
 * false, so sendOut, which attaches the multipart and connects with the stored account, runs only
 * after every earlier step succeeded.
 */
package com.obdavio.mail;

import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {

    /**
     * This is the JVM's system properties object, obtained lazily in setPropertity, so the host
     * and auth keys put here are visible JVM-wide and persist between sends.
     */
    private Properties properties;

    private Session session;

    /**
     * Subject, sender and recipients are set on this message, but its content is set only in
     * sendOut.
     */
    private MimeMessage mimeMessage;

    private String account;

    private String password;

    /**
     * Collects parts in call order: body first, then attachment. It is attached to mimeMessage
     * only in sendOut.
     */
    private Multipart multipart;

    /**
     * setSmtpHost must run first because it creates properties, which createMimeMessage passes to
     * the session.
     */
    private MailSender(String smtpHost) {
        setSmtpHost(smtpHost);
        createMimeMessage();
    }

    private void setSmtpHost(String smtpHost) {
        setPropertity("mail.smtp.host", smtpHost);
    }

    private boolean createMimeMessage() {
        boolean ret = false;
        try {
            // getDefaultInstance returns the first session created in the JVM on later calls.
            // sendOut builds its own session from the current properties, so a new host still
            // reaches the transport.
            session = Session.getDefaultInstance(properties, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        System.out.println("create message");
        try {
            mimeMessage = new MimeMessage(session);
            multipart = new MimeMultipart();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("create message failure");
            ret = false;
        }
        return ret;

    }

    private void enableNeedAuth(boolean need) {
        // Stores a Boolean object rather than a string, because setPropertity uses put.
        setPropertity("mail.smtp.auth", need);
    }

    /**
     * Kept only for transport.connect in sendOut and not placed in the properties.
     */
    private void setAccountInfo(String account, String password) {
        this.account = account;
        this.password = password;
    }

    private boolean setSubject(String subject) {
        boolean ret = false;
        System.out.println("set subject");
        try {
            mimeMessage.setSubject(subject);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("set subject failed!");
            ret = false;
        }
        return ret;
    }

    private boolean setBody(String mailBody) {
        boolean ret=false;
        try {
            BodyPart bp = new MimeBodyPart();

            // Content is sent as HTML in UTF-8 even for plain text. send calls this before
            // addAttachment, so the body is the first part.
            bp.setContent(mailBody, "text/html;charset=UTF-8");
            multipart.addBodyPart(bp);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("set mail body failed!");
            ret=false;
        }

        return ret ;
    }

    private boolean addAttachment(String filename) {
        // Starts true, so a null or blank filename counts as success and the attachment is
        // optional.
        boolean ret =true;
        // For example, "  " trims to length 0 and is skipped without adding a part.
        if (filename!=null && filename.trim().length()!=0){
            try {
                
                BodyPart bp = new MimeBodyPart();
                FileDataSource fileds = new FileDataSource(filename);
                bp.setDataHandler(new DataHandler(fileds));
                // The attachment is named after the file through FileDataSource.getName.
                bp.setFileName(fileds.getName());
                multipart.addBodyPart(bp);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("add attachment failure");
                ret=false;
            }
        }
        return ret;
    }

    private boolean setFrom(String fromAddress) {
        boolean ret = false;
        // A null sender returns false and stops the send chain, so a sender is required.
        if (fromAddress!=null){
            try {
                mimeMessage.setFrom(new InternetAddress(fromAddress));
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                ret=false;
            }
        }
        return ret;
    }

    private boolean setTo(String toAddress) {
        boolean ret=false;
        if (toAddress!=null){
            try {
                // parse accepts a comma-separated list, so "a@x,b@y" gives two TO recipients. A
                // null address returns false, so a recipient is required.
                mimeMessage.setRecipients(Message.RecipientType.TO,
                        InternetAddress.parse(toAddress));
                ret = true;
            
            } catch (Exception e) {
                e.printStackTrace();
                ret=false;
            }
        }
        return ret;
    }

    private boolean setCCto(String ccTo){
        // Optional, like the attachment: a null or blank value returns true and leaves CC unset.
        boolean ret=true;
        if (ccTo!=null&&ccTo.trim().length()!=0){

            try {
                mimeMessage.setRecipients(Message.RecipientType.CC,
                        InternetAddress.parse(ccTo));
            } catch (Exception e) {
                e.printStackTrace();
                ret=false;
            }
        }
        return ret;
    }

    private boolean setBCCto(String bccTo){
        // Same rule as CC: a null or blank value returns true and leaves BCC unset.
        boolean ret = true;
        if (bccTo!=null&&bccTo.trim().length()!=0){
            try {
                mimeMessage.setRecipients(Message.RecipientType.BCC,
                        InternetAddress.parse(bccTo));
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }     
        }
        return ret;
    }
    
    
    private boolean sendOut() {
        // Registers content handlers for text, multipart and message types and installs the map as
        // the global default, so DataHandler can find writers for the HTML body and the multipart.
        // This runs again on every send, and the cast needs the default map to be a
        // MailcapCommandMap.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap
                .getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler="
                + "com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler="
                + "com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler="
                + "com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler="
                + "com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler="
                + "com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);

        boolean ret = true;
        Transport transport = null;
        try {
            // The multipart is attached only here, so every part added by the earlier steps is
            // included. saveChanges then updates the headers before sending.
            mimeMessage.setContent(multipart);
            mimeMessage.saveChanges();
            System.out.println("sending mail out...");
            // Built fresh from the current properties and independent of the default session held
            // in the session field.
            Session mailsession = Session.getInstance(properties, null);
            transport = mailsession.getTransport("smtp");
            // Reads the host back from the properties; the cast works because setSmtpHost stored a
            // String.
            transport.connect((String) properties
                    .get("mail.smtp.host"), account,
                    password);
            // getAllRecipients combines the TO, CC and BCC addresses, so each of them receives the
            // message.
            transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            System.out.println("send mail success");
            transport.close();
        } catch (Exception e) {
            System.err.println("send mail failure");
            e.printStackTrace();
            ret = false;
            // Close errors are ignored so that the earlier failure alone decides the false result.
            if (transport != null) {
                try {
                    transport.close();
                } catch (Exception ex) {
                }
            }
        }
        return ret;
    }

    
    /**
     * The && chain short-circuits: the first false skips every later step, including sendOut.
     * Authentication is always enabled.
     */
    private static boolean send(String smtpHost, String from, String to,
            String ccTo, String bccTo, String subject, String content,
            String attachement, String username, String password) {

        MailSender mailSender = new MailSender(smtpHost);
        mailSender.enableNeedAuth(true);
        mailSender.setAccountInfo(username, password);
 
        return mailSender.setSubject(subject) && mailSender.setBody(content)
                && mailSender.setFrom(from) && mailSender.setTo(to)
                && mailSender.setCCto(ccTo) && mailSender.setBCCto(bccTo)
                && mailSender.addAttachment(attachement)
                && mailSender.sendOut();
    }


    /**
     * mail must be non-null. Returns true only when every step and the final send succeeded.
     */
    public static boolean send(Mail mail){
        return send(mail.getSmtpHost(), 
                mail.getFrom(), 
                mail.getTo(), 
                mail.getCcTo(), 
                mail.getBccTo(), 
                mail.getSubject(), 
                mail.getContent(), 
                mail.getAttachement(), 
                mail.getUsername(), 
                mail.getPassword());
    }
    
    /**
     * Runs one send with fixed sample values and discards the result.
     */
    public static void main(String[] args) {

        String smtp = "smtp.126.com";
        String from = "sender@mail.example";
        String to = "receiver@mail.example";
        String copyto = "copy1@mail.example,copy2@mail.example";
        String bcopyto = null;
        String subject = "Test Mail";
        String content = "I'm Super Man";
        String username = "sender@mail.example";
        String password = "YOUR_PASSWORD";
        String filename = "D:\\dimens.xml";
        send(smtp, from, to, copyto, bcopyto,
                subject, content, filename, username, password);
    }

    /**
     * synchronized guards the lazy initialisation. Each key and value is printed before it is
     * stored.
     */
    private synchronized void setPropertity(String key, Object value) {
        System.out.println(String.format("set properites: %s = %s", key, value));
        if (properties == null) {
            properties = System.getProperties();
        }
        properties.put(key, value);
    }
}
