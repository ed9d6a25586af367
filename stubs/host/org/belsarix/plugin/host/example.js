// Example script for the host example: each Vis job once, and one module put through plugin.loader.
// Each search captures the screen anew, and node ids hold only until the next capture.
var vis = plugin.vis;
print("isRunning:", vis.isRunning());
var windows = vis.getWindows();
print("windows:", windows);
print("window by id:", vis.getWindow(windows.get(0).id));
print("currentPackageName:", vis.currentPackageName());
print("currentActivity:", vis.currentActivity());

var texts = vis.find({className: "android.widget.TextView"});
print("find TextView:", texts.size(), texts);
print("findOnce TextView #1:", vis.findOnce(vis.toSelector({className: "android.widget.TextView"}), 1));
print("findOne missing:", vis.findOne({text: "missing"}, 300));
var ok = vis.findOne({text: "OK"}, 2000);
print("findOne OK:", ok, "desc:", ok.desc());
var parent = vis.getParent(ok.nodeId);
print("parent of OK:", parent);
print("children of parent:", vis.getChildren(parent.nodeId));
print("child 1 of parent:", vis.getChild(parent.nodeId, 1));

var cx = org.mozilla.javascript.Context.getCurrentContext();
var compiled = cx.compileString("exports.greet = function (name) { return 'Hello, ' + name; };", "greet", 1, null);
var bytes = new java.io.ByteArrayOutputStream();
var out = new java.io.ObjectOutputStream(bytes);
out.writeObject(compiled);
out.close();
plugin.loader.putLoadedModule("greet", bytes.toByteArray());
print("require greet:", require("greet").greet("Vis"));
