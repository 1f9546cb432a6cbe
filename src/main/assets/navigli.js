// What the pages in assets share: their links back to native code (native://<command>/<args>), the
// base64 JSON that native code hands them, elements, an info value as a link, image paths, dates.
function go(url) { window.location.href = url; }
function decode(b64) { return JSON.parse(decodeURIComponent(escape(atob(b64)))); }
function el(tag, text, href) {
	var e = document.createElement(tag);
	if (text) e.textContent = text;
	if (href) e.href = href;
	return e;
}

function isMail(v) { return String(v).indexOf('@') > 0; }
function isTel(label, v) { return /^(tel|phone)/i.test(label) || /^\+\d/.test(v); }
function tel(v) { return String(v).replace(/[^\d+]/g, ''); }

// Values of an info list open through the client's own mailto:, tel: and http(s): handling.
function valueLink(label, v) {
	v = String(v);
	if (/^https?:/.test(v)) return el('a', v, v);
	if (isMail(v)) return el('a', v, 'mailto:' + v);
	if (isTel(label, v)) return el('a', v, 'tel:' + tel(v));
	return el('span', v);
}

// An event's dates: start – end, or the one day.
function dates(c) { return c.startDate + (c.endDate && c.endDate != c.startDate ? ' \u2013 ' + c.endDate : ''); }

// A relative image path is the server's, under the reply's baseUrl; one with a scheme or a leading / stays.
var baseUrl = '';
function imageUrl(path) { return /^([a-z][a-z0-9+.-]*:|\/)/i.test(path) ? path : baseUrl + path; }
