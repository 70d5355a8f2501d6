// The game page's script, shared by en/index.html and zh/index.html. The app reads the messages
// that alert() sends and calls the global_* functions.
var running = true, round = 1, seconds = 0;
var bannerHeights = { 0: 50, 1: 60, 3: 90 };

function byId(id) { return document.getElementById(id); }

setInterval(function () {
  if (running) byId("seconds").textContent = ++seconds;
}, 1000);

// The banner sits at the bottom, or at the right edge in landscape (wide), at the widest size
// that fits along that edge: BANNER 320, FULL_BANNER 468 or LEADERBOARD 728 dp (-1: none).
function resize() {
  var wide = innerWidth > innerHeight;
  var span = wide ? innerHeight : innerWidth, base = wide ? innerWidth : innerHeight;
  var mark = span >= 728 ? 3 : span >= 468 ? 1 : span >= 320 ? 0 : -1;
  var room = (bannerHeights[mark] || 0) + "px";
  document.body.style.paddingBottom = wide ? "0" : room;
  document.body.style.paddingRight = wide ? room : "0";
  alert(["resize", wide, false, mark, span, base].join());
}
addEventListener("load", resize);
addEventListener("resize", resize);

byId("end").onclick = function () {
  alert("result," + (localStorage.getItem("rated") !== "true"));
  byId("round").textContent = ++round;
  byId("seconds").textContent = seconds = 0;
  alert("reload");
};

byId("share").onclick = function () {
  byId("share").hidden = true;
  alert("action");
};

function global_sd(dark) { document.body.className = dark ? "dark" : ""; }
function global_tp() { running = false; byId("paused").hidden = false; }
function global_tr() { running = true; byId("paused").hidden = true; }
function global_rv() { localStorage.setItem("rated", "true"); }
function global_ec() { byId("share").hidden = false; }
