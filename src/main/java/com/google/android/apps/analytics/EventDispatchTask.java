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
    private final LinkedList pendingEvents;
    private DispatcherThread owner;

    public EventDispatchTask(DispatcherThread owner, h[] events) {
        this.owner = owner;
        this.pendingEvents = new LinkedList();
        Collections.addAll(this.pendingEvents, events);
    }

    /** An event text as a utme value ('  )  *  ! escaped as '0 '1 '2 '3), URL-encoded */
    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text.replace("'", "'0").replace(")", "'1").replace("*", "'2").replace("!", "'3"), "UTF-8");
    }

    public final h nextEvent() {
        return (h) this.pendingEvents.poll();
    }

    @Override
    public final void run() {
        this.owner.currentTask = this;

        int retries = 0;
        while (retries < 5 && this.pendingEvents.size() > 0) {
            h event;
            String url;
            long backOffTime = 0;

            try {
                // Back off with a randomized, doubling interval after server errors
                if (this.owner.responseCode == 500 || this.owner.responseCode == 503) {
                    backOffTime = (long) (Math.random() * ((double) this.owner.backoffInterval));
                    if (this.owner.backoffInterval < 256) {
                        this.owner.backoffInterval <<= 1;
                    }
                } else {
                    this.owner.backoffInterval = 2;
                }
                Thread.sleep(1000 * backOffTime);
                int eventCount = 0;
                for (eventCount = 0; eventCount < this.pendingEvents.size() && eventCount < this.owner.maxBatchSize; eventCount++) {
                    event = (h) this.pendingEvents.get(eventCount);
                    if ("__##GOOGLEPAGEVIEW##__".equals(event.i)) {
                        url = k.a(event, this.owner.accountId);
                    } else {
                        String accountId = this.owner.accountId;
                        Locale locale = Locale.getDefault();
                        StringBuilder utme = new StringBuilder();
                        utme.append(String.format("5(%s*%s", new Object[]{encode(event.i), encode(event.j)}));
                        if (event.k != null) {
                            utme.append("*").append(encode(event.k));
                        }
                        utme.append(")");
                        if (event.l >= 0) {
                            utme.append(String.format("(%d)", new Object[]{event.l}));
                        }
                        StringBuilder eventBuilder = new StringBuilder();
                        eventBuilder.append("/__utm.gif");
                        eventBuilder.append("?utmwv=4.3");
                        eventBuilder.append("&utmn=").append(event.d);
                        eventBuilder.append("&utmt=event");
                        eventBuilder.append("&utme=").append(utme.toString());
                        eventBuilder.append("&utmcs=UTF-8");
                        eventBuilder.append(String.format("&utmsr=%dx%d", new Object[]{event.m, event.n}));
                        eventBuilder.append(String.format("&utmul=%s-%s", new Object[]{locale.getLanguage(), locale.getCountry()}));
                        eventBuilder.append("&utmac=").append(event.c);
                        eventBuilder.append("&utmcc=").append(k.b(event, accountId));
                        url = eventBuilder.toString();
                    }
                    BasicHttpRequest basicHttpRequest = new BasicHttpRequest("GET", url);
                    basicHttpRequest.addHeader("Host", f.a.getHostName());
                    basicHttpRequest.addHeader("User-Agent", this.owner.userAgent);
                    this.owner.sender.a(basicHttpRequest);
                }
                this.owner.sender.a();
                retries++;
            } catch (InterruptedException e) {
                Log.w("googleanalytics", "Couldn't sleep.", e);
                break;
            } catch (IOException e2) {
                Log.w("googleanalytics", "Problem with socket or streams.", e2);
                break;
            } catch (HttpException e3) {
                Log.w("googleanalytics", "Problem with http streams.", e3);
                break;
            }
        }
        this.owner.sender.b();
        this.owner.callbackHandler.sendMessage(this.owner.callbackHandler.obtainMessage(13651479));
        this.owner.currentTask = null;
    }
}
