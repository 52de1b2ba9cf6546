// The script of the report pages that Excel2Html writes (ReportServlet's default target).
// Chinese texts are written as \u escapes: the page is gb2312.

// the values of the Print_Record cells, by cell id (A1, B4...), as target=xml returned them
var excelData = {};

// the number units: name and scale against the values of the report
var unitNames = ["\u5143", "\u4E07\u5143"]; // yuan, ten thousand yuan
var unitScales = [1, 0.0001];

// the zoom steps of the table
var zoomSteps = ["50%", "75%", "100%", "125%", "150%", "200%"];

function setCellText(id, text) {
	var cell = document.getElementById(id);
	if (cell != null) cell.innerHTML = text == "" ? "&nbsp;" : text.replace(/&/g, "&amp;").replace(/</g, "&lt;");
}

// asks ReportServlet for this page's report with target=xml and shows each value in its cell
function requestData() {
	var url = location.href.replace(/#.*$/, "").replace(/([?&])target=[^&]*&?/g, "$1");
	url += (url.indexOf("?") < 0 ? "?" : (/[?&]$/.test(url) ? "" : "&")) + "target=xml";
	var xhr = new XMLHttpRequest();
	xhr.onreadystatechange = function() {
		if (xhr.readyState != 4 || xhr.status != 200 || xhr.responseXML == null) return;
		var list = xhr.responseXML.getElementsByTagName("data");
		for (var i = 0; i < list.length; i++) {
			var name = list[i].getAttribute("name");
			excelData[name] = list[i].getAttribute("value");
			setCellText(name, excelData[name]);
		}
	};
	xhr.open("GET", url, true);
	xhr.send(null);
}

// a select of number units: as in ChangeNumUnit, the numeric values that hold a '.' take the
// unit's scale, the others keep their text; the unit cell takes the unit's name
function writeUnitSelectTag() {
	var s = "<select id='unitSelect' onchange='changeUnit(this.selectedIndex)'>";
	for (var i = 0; i < unitNames.length; i++) {
		s += "<option value='" + unitScales[i] + "'>" + unitNames[i] + "</option>";
	}
	document.write(s + "</select>");
}

function changeUnit(index) {
	for (var name in excelData) {
		var value = excelData[name];
		if (value.indexOf(".") >= 0 && !isNaN(value)) {
			setCellText(name, String(parseFloat((value * unitScales[index]).toPrecision(12))));
		}
	}
	var cells = document.getElementsByTagName("td");
	for (var i = 0; i < cells.length; i++) {
		var text = cells[i].innerText || cells[i].textContent || "";
		if (text.replace(/^\s+/, "").indexOf("\u5355\u4F4D") == 0) { // unit
			cells[i].innerHTML = "\u5355\u4F4D\uFF1A" + unitNames[index];
		}
	}
}

// a select of zoom steps for the table with that id
function writeChangeZoomTag(id) {
	var s = "<select id='zoomSelect' onchange=\"document.getElementById('" + id + "').style.zoom=this.value\">";
	for (var i = 0; i < zoomSteps.length; i++) {
		s += "<option value='" + zoomSteps[i] + "'" + (zoomSteps[i] == "100%" ? " selected" : "") + ">" + zoomSteps[i] + "</option>";
	}
	document.write(s + "</select>");
}
