/* Helpers shared by the ReadToMe pages (each page defines its own ReadToMeApp). */
var RTM = {
	/* In-page message box; onYes given = a confirm box with Yes/No. */
	dialog: function(type, title, text, onYes) {
		$('#rtmDialog, #rtmDialogOverlay').remove();
		var box = $('<div id="rtmDialog" class="popup"></div>').addClass('alert-' + (type || 'info'));
		box.append($('<h3></h3>').text(title || ''), $('<p></p>').text(text || ''));
		var close = function() { $('#rtmDialog, #rtmDialogOverlay').remove(); };
		if (onYes) {
			box.append($('<button id="rtmDialogYes"></button>').text('Yes').on('click', function() { close(); onYes(); }),
				$('<button id="rtmDialogNo" class="secondary"></button>').text('No').on('click', close));
		} else {
			box.append($('<button id="rtmDialogOk"></button>').text('OK').on('click', close));
		}
		$('body').append('<div id="rtmDialogOverlay" class="overlay"></div>', box);
	},

	/* The catalogue's file size (MB) as text. */
	sizeText: function(mb) {
		return mb === undefined || mb === null || mb === '' ? '' : ' (' + mb + ' MB)';
	},

	/* Online catalogue from /getContent into container; downloaded = ids already in the library. */
	loadCatalogue: function(container, downloaded) {
		container.empty().text('Loading the catalogue...');
		$.get('/getContent', null, null, 'text').done(function(text) {
			var books;
			try {
				books = JSON.parse(text);
			} catch (e) {
				container.text('The catalogue could not be loaded.');
				return;
			}
			container.empty();
			if (!books || books.length === 0) {
				container.text('No books are offered.');
				return;
			}
			$.each(books, function(i, book) {
				var id = String(book.id);
				var have = downloaded && downloaded.indexOf(id) >= 0;
				var btn = $('<button class="download_btn"></button>').attr('data-id', id)
					.text(have ? 'Downloaded' : 'Download').prop('disabled', have);
				btn.on('click', function() {
					btn.prop('disabled', true).text('Downloading...');
					ReadToMe.downloadEhBook(JSON.stringify({ id: id, filedisplayname: book.filedisplayname,
						filesize: book.filesize, url: book.url }));
				});
				container.append($('<div class="row"></div>').append(
					$('<span></span>').text(book.filedisplayname + RTM.sizeText(book.filesize) + ' '), btn));
			});
		}).fail(function() {
			container.text('The catalogue could not be loaded.');
		});
	},

	/* Catalogue buttons still downloading (or only book id) back to Download, after a failed or refused download. */
	resetDownloadButtons: function(id) {
		$('.download_btn[data-id]').each(function() {
			if (id === undefined ? $(this).text() === 'Downloading...' : $(this).attr('data-id') === String(id)) {
				$(this).prop('disabled', false).text('Download');
			}
		});
	}
};
