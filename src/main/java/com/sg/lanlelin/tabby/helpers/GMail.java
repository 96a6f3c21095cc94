/*
 * Builds and sends one plain email through Amazon SES. The five-argument constructor stores the
 * addresses, subject and body and creates the SES client. The client's credentials come from the
 * activity's string resources, and its endpoint comes from a system property. createMessage must
 * run before sendEmail, because it fills subjectContent, messageBody, feedbackMessage and
 * destination, and sendEmail reads the last two. sendEmail makes a blocking SES call and logs the
 * returned message id.
 */
package com.sg.lanlelin.tabby.helpers;

import android.app.Activity;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.Message;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.amazonaws.services.simpleemail.model.SendEmailResult;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.utils.LogUtils;

import javax.mail.MessagingException;

class GMail {

	final String TAG = "GMail";

	private String fromEmail;             // Sender's email ID
	private String toEmail;               // Recipient's email ID
	private String emailSubject;          // Subject line for the email
	private String emailBody;             // Body for the email


	// SMTP settings for GMail
	final String emailPort = "587";
	final String smtpAuth = "true";
	final String starttls = "true";
	private final String emailHost = "smtp.gmail.com";

	Content subjectContent;
	Body messageBody;
	Message feedbackMessage;
	Destination destination;

	AmazonSimpleEmailServiceClient sesClient;


	/**
	 * Leaves every field, including sesClient, at its default, so the other methods have nothing
	 * to work with.
	 */
	public GMail() {



	}


	GMail(String fromEmail, String toEmail, String emailSubject,
		  String emailBody, final Activity activity) {

		this.fromEmail = fromEmail;
		this.toEmail = toEmail;
		this.emailSubject = emailSubject;
		this.emailBody = emailBody;

		// The anonymous credentials read both keys from resources on each call rather than copying
		// them once, so the activity must stay reachable while the client is in use.
		AWSCredentials credentials = new AWSCredentials() {
			@Override
			public String getAWSAccessKeyId() {
				return activity.getResources().getString(R.string.AWSAccessKeyId);
			}

			@Override
			public String getAWSSecretKey() {
				return activity.getResources().getString(R.string.AWSSecretKey);
			}
		};

		sesClient = new AmazonSimpleEmailServiceClient(credentials);
		// The endpoint is a setting (system property), so a run can point the client elsewhere.
		sesClient.setEndpoint(System.getProperty("tabby.ses.endpoint", "https://email.us-east-1.amazonaws.com"));

	}

	// The real work gets done asynchronously in SendMailTask
	boolean createMessage() throws MessagingException {

		subjectContent = new Content(emailSubject);
		messageBody = new Body(new Content(emailBody));
		feedbackMessage = new Message(subjectContent,messageBody);
		destination = new Destination().withToAddresses(toEmail);

		// Returns true whenever it gets this far.
		return true;
	}



	/**
	 * Reads destination and feedbackMessage set by createMessage; SES failures propagate to the
	 * caller as SDK exceptions.
	 */
	void sendEmail() throws MessagingException {


		SendEmailRequest request = new SendEmailRequest(fromEmail,destination,
				feedbackMessage);
		SendEmailResult response = sesClient.sendEmail(request);
		LogUtils.LOGD(TAG, "Email sent: " + response.getMessageId());
	}
}
