// The measurement script that the ad server names; the measurement stand-in only carries it.
var omidService = { version: "1.0" };
