/*
 * Runs on the dispatcher thread to turn stored events into analytics GET requests and send them
 * through the shared RequestSender. Each round waits out a back-off delay, queues requests for up
 * to maxBatchSize events from the head of the pending list, and sends them. The sender's callbacks
 * remove sent events through nextEvent. The run ends when the list is empty, after five rounds or
 * on an error, then closes the sender and posts the finished message.
 */
package com.google.android.apps.analytics;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.message.BasicHttpRequest;

final class EventDispatchTask implements Runnable {
    /**
     * Holds events not yet confirmed as sent; only nextEvent removes them, so each round rebuilds
     * requests for whatever remains.
     */
    private final LinkedList<Event> pendingEvents;
    private DispatcherThread owner;

    public EventDispatchTask(DispatcherThread owner, Event[] events) {
        this.owner = owner;
        this.pendingEvents = new LinkedList<Event>();
        Collections.addAll(this.pendingEvents, events);
    }

    /** An event text as a utme value ('  )  *  ! escaped as '0 '1 '2 '3), URL-encoded */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text.replace("'", "'0").replace(")", "'1").replace("*", "'2").replace("!", "'3"), "UTF-8");
    }

    public final Event nextEvent() {
        return this.pendingEvents.poll();
    }

    @Override
    public final void run() {
        this.owner.currentTask = this;

        int retries = 0;
        // retries counts send rounds, not failures: a round that gets no event confirmed still
        // uses one of the five.
        while (retries < 5 && this.pendingEvents.size() > 0) {
            Event event;
            String url;
            long backOffTime = 0;

            try {
                // Back off with a randomized, doubling interval after server errors
                if (this.owner.responseCode == 500 || this.owner.responseCode == 503) {
                    // Example: the interval is 2 after a good round, and two 503 rounds then give
                    // delays of 0–1 s and 0–3 s (the cast truncates) and leave it at 8; doubling
                    // stops once it reaches 256.
                    backOffTime = (long) (Math.random() * this.owner.backoffInterval);
                    if (this.owner.backoffInterval < 256) {
                        this.owner.backoffInterval <<= 1;
                    }
                } else {
                    // Any other status, including the initial 0 before anything is sent, resets
                    // the interval to 2.
                    this.owner.backoffInterval = 2;
                }
                Thread.sleep(1000 * backOffTime);
                // Only the first maxBatchSize pending events are queued; later ones wait for a
                // following round.
                for (int eventCount = 0; eventCount < this.pendingEvents.size() && eventCount < this.owner.maxBatchSize; eventCount++) {
                    event = this.pendingEvents.get(eventCount);
                    // This marker category sends page views through RequestBuilder; every other
                    // event becomes an event hit.
                    if ("__##GOOGLEPAGEVIEW##__".equals(event.category)) {
                        url = RequestBuilder.pageViewPath(event, this.owner.accountId);
                    } else {
                        Locale locale = Locale.getDefault();
                        StringBuilder utme = new StringBuilder();
                        // Example: category a*b with action go becomes 5(a%272b*go), so a literal
                        // * can't be read as the separator.
                        utme.append(String.format("5(%s*%s", encode(event.category), encode(event.action)));
                        if (event.label != null) {
                            utme.append("*").append(encode(event.label));
                        }
                        utme.append(")");
                        if (event.value >= 0) {
                            utme.append(String.format("(%d)", event.value));
                        }
                        StringBuilder eventBuilder = new StringBuilder();
                        eventBuilder.append("/__utm.gif");
                        eventBuilder.append("?utmwv=4.3");
                        eventBuilder.append("&utmn=").append(event.requestNumber);
                        eventBuilder.append("&utmt=event");
                        eventBuilder.append("&utme=").append(utme.toString());
                        eventBuilder.append("&utmcs=UTF-8");
                        eventBuilder.append(String.format("&utmsr=%dx%d", event.screenWidth, event.screenHeight));
                        eventBuilder.append(String.format("&utmul=%s-%s", locale.getLanguage(), locale.getCountry()));
                        eventBuilder.append("&utmac=").append(event.accountId);
                        eventBuilder.append("&utmcc=").append(RequestBuilder.cookie(event, this.owner.accountId));
                        url = eventBuilder.toString();
                    }
                    BasicHttpRequest request = new BasicHttpRequest("GET", url);
                    request.addHeader("Host", AnalyticsHost.host.getHostName());
                    request.addHeader("User-Agent", this.owner.userAgent);
                    this.owner.sender.addRequest(request);
                }
                this.owner.sender.sendRequests();
                retries++;
            } catch (InterruptedException e) {
                Log.w("googleanalytics", "Couldn't sleep.", e);
                break;
            } catch (IOException e) {
                Log.w("googleanalytics", "Problem with socket or streams.", e);
                break;
            } catch (HttpException e) {
                Log.w("googleanalytics", "Problem with http streams.", e);
                break;
            }
        }
        // Reached whether the loop ended normally or by break, so the sender is closed and the
        // tracker is told the run finished.
        this.owner.sender.close();
        this.owner.callbackHandler.sendMessage(this.owner.callbackHandler.obtainMessage(13651479));
        this.owner.currentTask = null;
    }
}
