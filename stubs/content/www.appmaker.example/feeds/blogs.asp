<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
<channel>
<title>Keianna News</title>
<description>Keianna is a singer and songwriter. New music, tour dates, photos, videos and her weekly radio show, all in one app.</description>
<email>keianna@appmaker.example</email>
<website>http://www.appmaker.example/keianna</website>
<twitter>keianna</twitter>
<facebook>keianna</facebook>
<youtube>UCkeiannaMusic0000000001</youtube>
<instagram>keianna</instagram>
<blogtalkradio>keianna</blogtalkradio>
<soundcloud>keianna</soundcloud>
<musicfeed>http://www.appmaker.example/music/keianna-feed.xml</musicfeed>
<mixcloud>keianna</mixcloud>
<audiosource>1</audiosource>
<vimeo>keianna</vimeo>
<flickr>keianna</flickr>
<audiostream>http://stream.radiohost.example/live</audiostream>
<audiostreamname>Keianna Radio</audiostreamname>
<playlistid>PLkeiannaUploads00000000000000001</playlistid>
<apublisherid>ca-app-pub-0000000000001024/1024000001</apublisherid>
<primarycolor>5e2a84</primarycolor>
<seccolor>e91e63</seccolor>
<phonenum>4045550123</phonenum>
<textnum>4045550124</textnum>
<bbworld>59941024</bbworld>
<amazon>B00KEIAN24</amazon>
<package>com.lorrolor.keianna</package>
<homemenu>http://www.appmaker.example/keianna/tickets</homemenu>
<homemenutext>Tickets</homemenutext>
<ga>UA-00001024-1</ga>
<audiomack>keianna</audiomack>
<periscope>keianna</periscope>
<videostreamname>Keianna TV</videostreamname>
<videostreamlink>http://stream.radiohost.example/tv/keianna.m3u8</videostreamlink>
<videostreamembed>&lt;video src="http://stream.radiohost.example/tv/keianna.m3u8" poster="http://www.media-host.example/images/headers/1024-videos.jpg" controls style="width:100%"&gt;&lt;/video&gt;</videostreamembed>
<contactlabel>Contact Keianna</contactlabel>
<liveevent>http://www.appmaker.example/feeds/liveevents.asp?id=1024&amp;username=keianna</liveevent>
<surveymonkey>KNA24SRV</surveymonkey>
<surveytext>Tell us what you think of the app</surveytext>
<linkslabel>Links</linkslabel>
<photosheader lastupdate="12/1/2026 9:15:00 AM">http://www.media-host.example/images/headers/1024-photos.jpg</photosheader>
<videosheader lastupdate="12/1/2026 9:15:00 AM">http://www.media-host.example/images/headers/1024-videos.jpg</videosheader>
<radiophoto lastupdate="12/1/2026 9:15:00 AM">http://www.media-host.example/images/headers/1024-radio.jpg</radiophoto>
<musicheader lastupdate="12/1/2026 9:15:00 AM">http://www.media-host.example/images/headers/1024-music.jpg</musicheader>
<item>
<blogid>1006</blogid>
<categoryid>1</categoryid>
<title>Live at the Lounge: the winter season is on</title>
<link>http://www.appmaker.example/keianna/blog/1006</link>
<pubDate>Wed, 16 Dec 2026 18:30 GMT</pubDate>
<description>&lt;p&gt;Every Saturday night this winter I am playing a full set live from the Lounge, and you can listen right here in the app.&lt;/p&gt;&lt;p&gt;Get your season pass from the &lt;b&gt;Live Event&lt;/b&gt; row at the top of the news, then tap &lt;i&gt;Listen Now&lt;/i&gt; when the show starts.&lt;/p&gt;</description>
<image>blogs/1024-1006-s.jpg</image>
</item>
<item>
<blogid>1005</blogid>
<categoryid>2</categoryid>
<title>New single "Midnight Signal" out now</title>
<link>http://www.appmaker.example/keianna/blog/1005</link>
<pubDate>Fri, 11 Dec 2026 15:00 GMT</pubDate>
<description>&lt;p&gt;"Midnight Signal" is out today everywhere you listen to music.&lt;/p&gt;&lt;div class="content-image" id="divBlogPage_Image1"&gt;&lt;img id="bvimg1" src="http://www.media-host.example/images/blogs/1024-1005-2.jpg" alt="Midnight Signal cover" /&gt;&lt;/div&gt;&lt;p&gt;Thank you for waiting for this one. &lt;a href="http://www.appmaker.example/keianna/store"&gt;Buy it in the store&lt;/a&gt;.&lt;/p&gt;</description>
<image>blogs/1024-1005-s.jpg</image>
</item>
<item>
<blogid>1004</blogid>
<categoryid>3</categoryid>
<title>Winter tour: four new dates</title>
<link>http://www.appmaker.example/keianna/blog/1004</link>
<pubDate>Thu, 3 Dec 2026 12:00 GMT</pubDate>
<description>&lt;p&gt;Four more cities join the winter tour:&lt;/p&gt;&lt;ul&gt;&lt;li&gt;Jan 8 - Atlanta&lt;/li&gt;&lt;li&gt;Jan 10 - Nashville&lt;/li&gt;&lt;li&gt;Jan 15 - Chicago&lt;/li&gt;&lt;li&gt;Jan 17 - Detroit&lt;/li&gt;&lt;/ul&gt;&lt;p&gt;Tickets on &lt;a href="http://www.appmaker.example/keianna/tour"&gt;the tour page&lt;/a&gt;.&lt;/p&gt;</description>
<image>blogs/1024-1004-s.jpg</image>
</item>
<item>
<blogid>1003</blogid>
<categoryid>1</categoryid>
<title>Behind the scenes of the video shoot</title>
<link>http://www.appmaker.example/keianna/blog/1003</link>
<pubDate>Wed, 25 Nov 2026 17:45 GMT</pubDate>
<description>&lt;p&gt;Two days, one warehouse and a lot of coffee. Here is how the new video came together.&lt;/p&gt;&lt;p&gt;The full video is in the Videos tab.&lt;/p&gt;</description>
<image>blogs/1024-1003-s.jpg</image>
</item>
<item>
<blogid>1002</blogid>
<categoryid>2</categoryid>
<title>Studio diary: week one</title>
<link>http://www.appmaker.example/keianna/blog/1002</link>
<pubDate>Tue, 17 Nov 2026 10:15 GMT</pubDate>
<description>&lt;p&gt;First week back in the studio. Three songs started, one finished, and a new favourite microphone.&lt;/p&gt;</description>
</item>
<item>
<blogid>1001</blogid>
<categoryid>1</categoryid>
<title>Welcome to the new Keianna app</title>
<link>http://www.appmaker.example/keianna/blog/1001</link>
<pubDate>Mon, 9 Nov 2026 09:00 GMT</pubDate>
<description>&lt;p&gt;News, music, photos, videos and the radio show, all in one place. Turn on notifications in Settings to hear about new posts first.&lt;/p&gt;</description>
<image>blogs/1024-1001-s.jpg</image>
</item>
</channel>
</rss>
