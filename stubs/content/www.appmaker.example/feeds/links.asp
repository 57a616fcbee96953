<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
<channel>
<title>Keianna Links</title>
<item>
<linkid>1</linkid>
<linkslabel>Links</linkslabel>
<lastmod>Tue, 1 Dec 2026 09:15:00 GMT</lastmod>
<links>&lt;h3&gt;Music&lt;/h3&gt;&lt;ul&gt;&lt;li&gt;&lt;a href="http://www.appmaker.example/keianna/store"&gt;Store&lt;/a&gt;&lt;/li&gt;&lt;li&gt;&lt;a href="http://soundcloud.com/keianna"&gt;SoundCloud&lt;/a&gt;&lt;/li&gt;&lt;/ul&gt;&lt;h3&gt;Tour&lt;/h3&gt;&lt;ul&gt;&lt;li&gt;&lt;a href="http://www.appmaker.example/keianna/tour"&gt;Tour dates&lt;/a&gt;&lt;/li&gt;&lt;li&gt;&lt;a href="http://www.appmaker.example/keianna/tickets"&gt;Tickets&lt;/a&gt;&lt;/li&gt;&lt;/ul&gt;&lt;h3&gt;Follow&lt;/h3&gt;&lt;ul&gt;&lt;li&gt;&lt;a href="http://www.instagram.com/keianna"&gt;Instagram&lt;/a&gt;&lt;/li&gt;&lt;li&gt;&lt;a href="http://www.facebook.com/keianna"&gt;Facebook&lt;/a&gt;&lt;/li&gt;&lt;/ul&gt;</links>
</item>
</channel>
</rss>
