document.readyState !== 'loading' && !!document.body
    && (document.body.children.length > 0 || document.body.textContent.trim().length > 0)
