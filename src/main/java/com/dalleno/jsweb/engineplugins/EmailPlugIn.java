package com.dalleno.jsweb.engineplugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.HtmlEmail;

public class EmailPlugIn {

    /**
     * 发送HTML邮件
     *
     * @param fromName    发件人显示名
     * @param fromAddress 发件人地址
     * @param toName      收件人显示名
     * @param toAddress   收件人地址
     * @param host        主机名
     * @param port        端口号
     * @param username    认证用户名
     * @param password    认证密码
     * @param subject     标题
     * @param htmlBody    邮件内容
     * @param attachments 附件列表
     */
    public Object sendHtmlMail(String fromName, String fromAddress, String toName, String toAddress,
                               String host, int port, String username, String password, String subject, String htmlBody, List<String> attachments) {
        // A null list is treated as having no attachments.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        try {
            HtmlEmail email = new HtmlEmail();
            //添加附件
            for (String filePath : attachments) {
                EmailAttachment a = new EmailAttachment();
                a.setDisposition(EmailAttachment.ATTACHMENT);
                //获得文件名
                a.setName(new File(filePath).getName());
                a.setPath(filePath);
                email.attach(a);
            }
            email.setHostName(host);
            email.setSmtpPort(port);
            email.setAuthentication(username, password);
            email.addTo(toAddress, toName);
            email.setFrom(fromAddress, fromName);
            email.setSubject(subject);
            email.setHtmlMsg(htmlBody);
            email.send();
            // Returns true only when send completes. Any failure, including a bad attachment path,
            // is printed and returns false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
