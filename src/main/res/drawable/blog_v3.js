// The article page's story (BlogFragment): when a story image has loaded, its box stops waiting.
function handleStoryImage(divId, imgId) {
    var div = document.getElementById(divId);
    if (div) {
        div.className = 'divBlogPage_Image';
    }
}
