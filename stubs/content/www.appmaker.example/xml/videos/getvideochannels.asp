<?xml version="1.0" encoding="UTF-8"?>
<channels>
<item><id>21</id><name>Live Sessions</name><youtube>channel/UCkeiannaLive00000000001</youtube><pic>https://i.ytimg.com/vi/Tq8mW3zYpLc/default.jpg</pic><playlistid>PLkeiannaLive0000000000000000001</playlistid></item>
<item><id>22</id><name>Official Videos</name><youtube>channel/UCkeiannaMusic0000000001</youtube><pic>https://i.ytimg.com/vi/nD7rVq2LmXk/default.jpg</pic><playlistid>PLkeiannaUploads00000000000000001</playlistid></item>
<item><id>23</id><name>Coming Soon</name><youtube>channel/UCkeiannaMusic0000000001</youtube><pic>https://i.ytimg.com/vi/Mf6tBn1RcXa/default.jpg</pic><playlistid>PLkeiannaComingSoon0000000000001</playlistid></item>
</channels>
