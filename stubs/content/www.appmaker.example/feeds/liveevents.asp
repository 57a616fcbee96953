<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
<channel>
<title>Keianna Live Events</title>
<item>
<id>keianna_live</id>
<event_name>Live at the Lounge</event_name>
<event_start>Sat, 12 Dec 2026 20:00:00 GMT</event_start>
<event_end>Tue, 31 Dec 2030 23:00:00 GMT</event_end>
<event_pic>http://www.media-host.example/images/events/1024-lounge.jpg</event_pic>
<event_background>http://www.media-host.example/images/events/1024-lounge-bg.jpg</event_background>
<event_text_color>#ffffff</event_text_color>
<event_url>http://stream.radiohost.example/event</event_url>
</item>
</channel>
</rss>
