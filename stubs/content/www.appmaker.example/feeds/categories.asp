<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
<channel>
<title>Keianna Categories</title>
<item>
<categoryid>1</categoryid>
<category>News</category>
</item>
<item>
<categoryid>2</categoryid>
<category>Music</category>
</item>
<item>
<categoryid>3</categoryid>
<category>Tour</category>
</item>
</channel>
</rss>
