/*
 * Stand-in for the vendor's peer-to-peer relay script (packaged as the asset teleport.js), which
 * can't be had here. It has no peers: it reports itself initialised and answers every loadSegment
 * with an error, so the SDK loads each segment from the CDN instead.
 */
function initializeTeleport(config) {
  ScriptInitInterface.onInitializationComplete();
}

function checkTeleportInitialized() {
  ScriptInitInterface.onInitializationComplete();
}

function setTeleportEvents() {}

function registManifest(url) {}

function setPeeringMode(mode) {}

function disposeTeleport() {}

function loadSegment(url, bitrate, type, quality, bufferSize) {
  SegmentLoadedInterface.errorRequestSegment(url, "No peers in the stand-in relay script");
}
