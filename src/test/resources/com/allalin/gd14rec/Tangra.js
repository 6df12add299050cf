// Tangra: the skin the app's View runs on a controller (test data served by the vendor site
// stand-in). With ScriptView's drawing functions it shows the board's T1, IN1 and RL1 through
// ControllerAX (dev) and redraws a row when its value changes; "shown" keeps the text on screen.
var rows = [["T1", "input"], ["IN1", "input"], ["RL1", "output"]], values = {}, shown = "";

function draw(i, value) {
	var y = String(50 + i * 40);
	values[rows[i][0]] = value;
	setColor(0, 0, 0);
	drawRect("10", y, "300", "40");
	setColor(255, 255, 255);
	drawText(rows[i][0] + ": " + value, "10", y, "300", "40", "left", "center", false);
	shown = dev.DeviceType;
	for (var j = 0; j < rows.length; j++) shown += " " + rows[j][0] + "=" + values[rows[j][0]];
}

function displayed() {
	setDesignDimension(320, 480);
	setFill(true);
	setTextSize("20");
	rows.forEach(function(r, i) {
		var io = r[1] == "input" ? dev.input(r[0]) : dev.output(r[0]);
		draw(i, r[1] == "input" ? io.dValue : io.iState);
		io.onChange = function(o, value) { draw(i, r[1] == "input" ? value : o.iState); };
	});
}
