<?xml version="1.0" encoding="UTF-8"?>
<ALBUMS>
<ALBUM albumid="11" albumname="On Tour" description="The winter tour, city by city" datetime="20261201" defaultpictureid="111">
<PIC dir="1024" pictureid="111" url="tour-1" datetime="20261201">Soundcheck in Atlanta</PIC>
<PIC dir="1024" pictureid="112" url="tour-2" datetime="20261202">The Lounge crowd</PIC>
</ALBUM>
<ALBUM albumid="12" albumname="Studio" description="Recording Midnight Signal" datetime="20261101" defaultpictureid="121">
<PIC dir="1024" pictureid="121" url="studio-1" datetime="20261101">At the desk</PIC>
</ALBUM>
</ALBUMS>
