<% request.getRequestDispatcher("/second.jsp").forward(request, response); %>
